package text;

/**
 * Character helpers for text comparison: a per-character equality check with optional case
 * folding, and a test for UTF-16 surrogate code units.
 */
public abstract class TextCharUtils {
    public static final boolean regionMatchesChar(char c, char other, boolean ignoreCase) {
        if (c == other) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        // Compares uppercase forms first, then the lowercase forms of those, so pairs whose
        // uppercase forms differ can still match.
        char upper = Character.toUpperCase(c);
        char otherUpper = Character.toUpperCase(other);
        return upper == otherUpper ||
               Character.toLowerCase(upper) == Character.toLowerCase(otherUpper);
    }

    public static boolean isSurrogate(char c) {
        return '\ud800' <= c && c < '\ue000'; // Surrogate range: 0xD800 to 0xDFFF
    }
}
