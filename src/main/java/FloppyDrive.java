/**
 * One of the canvas's three drives. step() runs once per drive command on the CPU thread.
 */
final class FloppyDrive {

    /**
     * Yields the CPU thread, so the display gets its turn while a drive works.
     */
    static void step() {
        // Runs once per drive command, so a burst of commands yields that many times.
        Thread.yield();
    }
}
