/*
 * Reports the feature as unsupported, since isSupported always returns false.
 */
import java.io.IOException;

public final class Checks {

    private final static IOException IO_ERROR = new IOException();

    public static boolean isSupported() {
        return false;
    }
}
