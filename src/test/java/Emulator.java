/*
 * Shared harness for the tests: the first call to midlet() boots the program once for the whole
 * JVM through Headless. It points user.home at a fresh temporary folder holding the emulated
 * filesystem root c, and copies standard output into printed. The other helpers build on that
 * boot: current() and canvas() read the display, screen() renders the canvas into an int array,
 * and await() polls conditions that only become true some time later.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MacEmu once per test run the way the host does, with user.home in a temporary folder,
 * and keeps what it prints.
 */
final class Emulator {
    /**
     * Everything written to System.out since the harness started, appended by TeeStream; StartTest
     * searches it.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    static File home;
    private static MacEmu midlet;
    private static MacCpuCanvas canvas;

    /**
     * Synchronized, so concurrent first calls start only one midlet; later calls return the same
     * instance.
     */
    static synchronized MacEmu midlet() throws Exception {
        if (midlet == null) {
            // createTempFile reserves a unique name; deleting that file frees the name so mkdirs
            // can make it a folder.
            home = File.createTempFile("macemu", "");
            home.delete();
            new File(home, ".microemulator/filesystem/c").mkdirs();
            // Set before Headless.main, so the emulator's filesystem under user.home resolves into
            // the temporary folder.
            System.setProperty("user.home", home.getPath());
            // The autoflushing stream wraps a tee of the previous System.out, so output still
            // reaches the console.
            System.setOut(new PrintStream(new TeeStream(System.out), true));
            Headless.main(new String[] {"--usesystemclassloader",
                    "--impl", "org.microemu.cldc.file.FileSystem", "MacEmu"});
            midlet = (MacEmu) MIDletBridge.getCurrentMIDlet();
            // If the canvas doesn't appear within the wait, canvas stays null, which StartTest
            // checks.
            if (await(() -> current() instanceof MacCpuCanvas)) {
                canvas = (MacCpuCanvas) current();
            }
        }
        return midlet;
    }

    /**
     * Goes through midlet(), so it starts the program if needed.
     */
    static Object current() throws Exception {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** The first screen, kept while the browser is shown. */
    static MacCpuCanvas canvas() throws Exception {
        midlet();
        return canvas;
    }

    /** The canvas as it paints now, one int a pixel. */
    static int[] screen() throws Exception {
        MacCpuCanvas canvas = canvas();
        // Paints onto an offscreen image of the canvas's size instead of reading the display.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        return pixels;
    }

    /**
     * Masks off alpha, so only RGB 0 counts as black; y * width + x matches the row-major array
     * getRGB fills with scanlength width.
     */
    static boolean black(int[] pixels, int x, int y) throws Exception {
        return (pixels[y * canvas().getWidth() + x] & 0xffffff) == 0;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition. */
    static boolean await(Condition condition) throws Exception {
        // 200 tries with 50 ms sleeps make about ten seconds; the last check after the loop also
        // counts a condition that turned true during the final sleep.
        for (int i = 0; i < 200; i++) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.holds();
    }

    private static final class TeeStream extends java.io.OutputStream {
        private final PrintStream out;

        TeeStream(PrintStream out) {
            this.out = out;
        }

        /**
         * Synchronized, so bytes from threads printing at the same time land in the same order in
         * printed and on the console.
         */
        public synchronized void write(int b) {
            printed.write(b);
            out.write(b);
        }
    }
}
