package i2306;

public class c7cfeaf609c {
    private c7cfeaf609c() {
    }

    /**
     * Joins the parts with the separator.
     */
    public static String i230612add8601e(String[] parts, char separator) {
        return String.join(String.valueOf(separator), parts);
    }

    /**
     * The text before the first separator, all of it where there is none.
     */
    public static String i2306821702e33b(String text, char separator) {
        int end = text.indexOf(separator);
        return end < 0 ? text : text.substring(0, end);
    }
}
