package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A table of strings read from a stream, and the static text helpers the screens use.
 * Stream layout (big-endian, as DataInputStream reads it): u16 count, then count strings, each in
 * DataInputStream.readUTF form (u16 byte length, modified UTF-8 bytes).
 * Templates hold placeholders "[0]", "[1]" ... that replaceIndexed and format fill in.
 */
public final class TextLines {
    private String[] lines;
    public int lineCount;

    public TextLines(DataInputStream stream) throws IOException {
        this.lineCount = stream.readUnsignedShort();
        this.lines = new String[this.lineCount];
        for (int i = 0; i < this.lineCount; ++i) {
            this.lines[i] = stream.readUTF();
        }
    }

    public String get(int index) {
        return this.lines[index];
    }

    /** Drops the strings. */
    public void close() {
        this.lines = null;
        this.lineCount = 0;
    }

    /** Splits text at every delimiter; "a||b" gives "a", "", "b". */
    public static String[] splitByChar(String text, char delimiter) {
        int count = 1;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == delimiter) {
                ++count;
            }
        }
        final String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; ++i) {
            int end = text.indexOf(delimiter, start);
            if (end < 0) {
                end = text.length();
            }
            parts[i] = text.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    /** Field index of text split at delimiter, or "" when there are fewer fields. */
    public static String splitPartChar(String text, char delimiter, int index) {
        int start = 0;
        for (int i = 0; i < index; ++i) {
            start = text.indexOf(delimiter, start) + 1;
            if (start == 0) {
                return "";
            }
        }
        final int end = text.indexOf(delimiter, start);
        return end < 0 ? text.substring(start) : text.substring(start, end);
    }

    /** Replaces each "[i]" in template by parts[i]. */
    public static String replaceIndexed(String template, String[] parts) {
        String text = template;
        for (int i = 0; i < parts.length; ++i) {
            text = replace(text, "[" + i + "]", parts[i]);
        }
        return text;
    }

    /** Replaces each "[i]" in template by the number values[i]. */
    public static String format(String template, short[] values) {
        String text = template;
        for (int i = 0; i < values.length; ++i) {
            text = replace(text, "[" + i + "]", Integer.toString(values[i]));
        }
        return text;
    }

    private static String replace(String text, String target, String value) {
        final StringBuilder result = new StringBuilder();
        int start = 0;
        int found;
        while ((found = text.indexOf(target, start)) >= 0) {
            result.append(text, start, found).append(value);
            start = found + target.length();
        }
        return result.append(text, start, text.length()).toString();
    }

    /** value in decimal, zero-padded on the left to length digits. */
    public static String padNumber(int value, int length) {
        final StringBuilder text = new StringBuilder(Integer.toString(value));
        while (text.length() < length) {
            text.insert(0, '0');
        }
        return text.toString();
    }

    /** Number of characters of text from start that fit in width pixels of GameView.pool. */
    public static int fitCount(String text, int start, int width) {
        int used = 0;
        int count = 0;
        while (start + count < text.length()) {
            used += GameView.pool.measureChar(text.charAt(start + count));
            if (used > width) {
                break;
            }
            ++count;
        }
        return count;
    }

    /**
     * Breaks text into lines of at most width pixels and maxChars characters, at any character
     * (the rule for CJK text). Result [0] is the line count and [i + 1] the length of line i.
     */
    public static byte[] wrapBreaksCjk(String text, int width, int maxChars) {
        return wrap(text, width, maxChars, false);
    }

    /** As wrapBreaksCjk, but the colour markers ① to ⑩ take neither width nor a character place. */
    public static byte[] wrapRichText(String text, int width, int maxChars) {
        return wrap(text, width, maxChars, true);
    }

    private static byte[] wrap(String text, int width, int maxChars, boolean rich) {
        final byte[] lengths = new byte[text.length() + 1];
        int lineStart = 0;
        int used = 0;
        int chars = 0;
        // Start of the markers just before the current character; they go to its line.
        int markers = -1;
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            if (rich && c >= '\u2460' && c <= '\u2469') {
                if (markers < 0) {
                    markers = i;
                }
                continue;
            }
            final int w = GameView.pool.measureChar(c);
            if (chars > 0 && (used + w > width || chars >= maxChars)) {
                final int lineEnd = markers < 0 ? i : markers;
                lengths[++lengths[0]] = (byte) (lineEnd - lineStart);
                lineStart = lineEnd;
                used = 0;
                chars = 0;
            }
            markers = -1;
            used += w;
            ++chars;
        }
        if (lineStart < text.length()) {
            lengths[++lengths[0]] = (byte) (text.length() - lineStart);
        }
        final byte[] result = new byte[lengths[0] + 1];
        System.arraycopy(lengths, 0, result, 0, result.length);
        return result;
    }
}
