package app.util;

/**
 * Turns the escape sequences of a stored text into the characters they stand for.
 */
public final class EscapeUtils {

    private EscapeUtils() {
    }

    /** Backslash n, t, r and u with four hex digits; a backslash before any other character gives that character. */
    public static String unescape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash that ends the text has nothing to escape, so it is kept as it is. A null
            // text throws at text.length().
            if (c != '\\' || i + 1 == text.length()) {
                sb.append(c);
                continue;
            }
            char next = text.charAt(++i);
            if (next == 'n') {
                sb.append('\n');
            } else if (next == 't') {
                sb.append('\t');
            } else if (next == 'r') {
                sb.append('\r');
            } else if (next == 'u' && i + 4 < text.length()) {
                sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                sb.append(next);
            }
        }
        return sb.toString();
    }
}
