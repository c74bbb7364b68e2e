/*
 * Static helpers that build strings with StringBuilder. createBuilder and withPrefix make the same
 * call, and append writes into the builder it is given, so that builder keeps the added parts
 * afterwards.
 */
package common.text;

/**
 * String joining used to build labels, URLs and file paths.
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static StringBuilder createBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder withPrefix(String s) {
        return new StringBuilder(s);
    }

    /** The builder's text followed by every part. */
    public static String append(StringBuilder sb, String... parts) {
        for (String p : parts) sb.append(p);
        return sb.toString();
    }

    /** Like append, with a null builder standing for empty text. */
    public static String concat(StringBuilder sb, String... parts) {
        return append(sb == null ? new StringBuilder() : sb, parts);
    }

    /** dir already ends with the separator. */
    public static String combinePath(String dir, String name) {
        // This is plain concatenation, so a dir of "/data" with "a.bin" gives "/dataa.bin".
        return dir + name;
    }
}
