package ru.norlavia.android.app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StringUtils {

    /**
     * Matches one percent escape, such as "%2F".
     */
    public static final Pattern encodedPattern = Pattern.compile("%[0-9A-Fa-f]{2}");

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static Matcher matcher(Pattern pattern, CharSequence input) {
        return pattern.matcher(input);
    }

    /**
     * Formats with Locale.US, so numbers keep a dot as the decimal separator in URLs.
     */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * Form-encodes the value as UTF-8; a null value gives an empty string.
     */
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes a form-encoded UTF-8 value; a null value gives null.
     */
    public static String urlDecode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // A stray '%' that starts no escape: the value is not encoded
            return value;
        }
    }

    /**
     * True when the value holds at least one percent escape.
     */
    public static boolean isEncoded(String value) {
        return value != null && encodedPattern.matcher(value).find();
    }

    /**
     * Drops the characters that an HTTP header value may not hold (control characters and anything outside ASCII,
     * tab excepted), so the value can be sent as a header.
     */
    public static String sanitizeHeader(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\t' || (c >= '\u0020' && c < '\u007f')) {
                result.append(c);
            }
        }
        return result.toString();
    }
}
