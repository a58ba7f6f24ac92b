/*
 * String helpers: joining parts with a char separator, and taking the prefix before a separator.
 */
package i2306;

public class StringUtil {
    private StringUtil() {
    }

    /**
     * Joins the parts with the separator.
     */
    public static String join(String[] parts, char separator) {
        return String.join(String.valueOf(separator), parts);
    }

    /**
     * The text before the first separator, all of it where there is none.
     */
    public static String beforeFirst(String text, char separator) {
        // E.g. beforeFirst("a.b.c", '.') gives "a"; with no '.' the whole text comes back.
        int end = text.indexOf(separator);
        return end < 0 ? text : text.substring(0, end);
    }
}
