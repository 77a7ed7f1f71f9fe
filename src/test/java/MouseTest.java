/*
 * Waits until the pixel at (40, 60) is black and (41, 60) is not. It then drags the pointer to
 * (43, 60) and waits until that row is black from x 40 through 47.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MouseTest {
    @Test
    public void draggingThePointerDrawsUnderIt() throws Exception {
        Emulator.midlet();
        assertTrue(Emulator.await(() -> Emulator.black(Emulator.screen(), 40, 60)));
        assertFalse(Emulator.black(Emulator.screen(), 41, 60));
        Emulator.canvas().pointerDragged(43, 60);
        assertTrue(Emulator.await(() -> {
            int[] screen = Emulator.screen();
            for (int x = 40; x < 48; x++) {
                if (!Emulator.black(screen, x, 60)) {
                    return false;
                }
            }
            return true;
        }));
    }
}
