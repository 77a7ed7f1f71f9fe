/*
 * Waits until the top-left 2x2 pixels form a checker, black at (0,0) and (1,1) and not black at
 * (1,0) and (0,1), as the ROM's gray paints.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreenTest {
    @Test
    public void paintShowsTheGrayThatTheRomDraws() throws Exception {
        Emulator.midlet();
        assertTrue(Emulator.await(() -> {
            int[] screen = Emulator.screen();
            return Emulator.black(screen, 0, 0) && !Emulator.black(screen, 1, 0)
                    && !Emulator.black(screen, 0, 1) && Emulator.black(screen, 1, 1);
        }));
    }
}
