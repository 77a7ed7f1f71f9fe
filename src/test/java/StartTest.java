/*
 * The first test waits for the machine's "RAM Size: 0x" line in the copied output and checks that
 * a canvas exists. The second proves the ROM is read whole even from a stream that delivers it in
 * pieces. It deflates bios.rom, loads fresh copies of the default-package classes through a loader
 * whose getResourceAsStream inflates it, and compares the rom field of a new canvas with the
 * original bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class StartTest {
    @Test
    public void startAppShowsTheRunningMachine() throws Exception {
        Emulator.midlet();
        // Matched against the output Emulator copies, so it passes once the machine has printed
        // that line.
        assertTrue(Emulator.await(() -> Emulator.printed.toString().contains("RAM Size: 0x")));
        assertTrue(Emulator.canvas() != null);
    }

    @Test
    public void theRomImageIsReadWholeFromACompressedResource() throws Exception {
        Emulator.midlet();
        // The uncompressed resource, read through the ordinary loader, is the reference the
        // inflated read must equal.
        byte[] image = MacCpuCanvas.class.getResourceAsStream("/bios.rom").readAllBytes();
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(image);
        }
        // A compressed resource, as in a jar, answers available() with 1 and reads in pieces. The
        // program's classes, in the default package, load again beside it.
        ClassLoader loader = new ClassLoader(StartTest.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve)
                    throws ClassNotFoundException {
                // Names with a dot go to the parent; default-package classes are defined again
                // here, so MacCpuCanvas asks this loader for its resources.
                if (name.indexOf('.') != -1) {
                    return super.loadClass(name, resolve);
                }
                // Returning a class this loader already defined avoids defineClass failing on a
                // second definition of the same name.
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                try {
                    byte[] code = getParent().getResourceAsStream(name + ".class")
                            .readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                // Any resource name yields a new inflating stream over the same deflated ROM
                // bytes.
                return new InflaterInputStream(new ByteArrayInputStream(deflated.toByteArray()));
            }
        };
        Class<?> canvas = loader.loadClass("MacCpuCanvas");
        // The cast makes null a single argument to newInstance rather than a null argument array.
        Object instance = canvas.getConstructors()[0].newInstance((Object) null);
        Field rom = canvas.getDeclaredField("rom");
        rom.setAccessible(true);
        assertArrayEquals(image, (byte[]) rom.get(instance));
    }
}
