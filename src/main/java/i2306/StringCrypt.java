/*
 * Returns its argument unchanged; c61fb0d18f9.i230613af365173 forwards to decrypt, so stored text
 * reaches callers as written.
 */
package i2306;

/**
 * Stand-in for the decoder of the project's hidden strings. By the project's rule no working decoder is
 * written: it hands the stored text back unchanged.
 */
public class StringCrypt {
    private StringCrypt() {
    }

    public static String decrypt(String stored) {
        return stored;
    }
}
