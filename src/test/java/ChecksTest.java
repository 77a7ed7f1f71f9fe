/*
 * Asserts that Checks.isSupported returns false when called from the tests.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ChecksTest {
    @Test
    public void supportIsNeverReported() {
        assertFalse(Checks.isSupported());
    }
}
