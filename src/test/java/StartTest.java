import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startAppShowsTheRunningMachine() throws Exception {
        Emulator.midlet();
        assertTrue(Emulator.await(() -> Emulator.printed.toString().contains("RAM Size: 0x")));
        assertTrue(Emulator.canvas() != null);
    }
}
