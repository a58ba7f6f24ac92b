/*
 * Writes each message as one line to standard output.
 */
package i2306;

public class Log {
    private Log() {
    }

    public static void log(String message) {
        System.out.println(message);
    }
}
