/*
 * Forwards to StringCrypt.decrypt, which returns the text unchanged; verifyJAR builds its error
 * message through it.
 */
package i2306;

/**
 * Stand-in for the decoder of the project's hidden strings: hands the stored text back unchanged through
 * {@link StringCrypt}.
 */
public class c61fb0d18f9 {
    private c61fb0d18f9() {
    }

    public static String i230613af365173(String stored) {
        return StringCrypt.decrypt(stored);
    }
}
