/*
 * Holds the switch that the rewritten position(J) reads on every call.
 */
package i2306;

public class MappedConfig {
    private MappedConfig() {
    }

    /**
     * Mapped views check their position against the buffer while this is on.
     */
    public static boolean BOUNDS_CHECKS = false;
}
