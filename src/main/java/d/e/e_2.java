package d.e;

/**
 * String helper in the call form MainActivity uses: a(text, part, ignoreCase, mask) tells whether
 * text contains part; mask is the caller's default-argument mask and is not read.
 */
public final class e_2 {
    public static boolean a(String text, String part, boolean ignoreCase, int mask) {
        if (ignoreCase) {
            return text.toLowerCase().contains(part.toLowerCase());
        }
        return text.contains(part);
    }
}
