/*
 * Parses the settings text once, in the constructor, into a table of trimmed strings. A value is
 * converted to 20-bit fixed point through parseFixed only when it is asked for, and getInt
 * truncates that result back to a whole number.
 */
import java.util.Hashtable;

// Plain text settings: one "key=value" a line; a value is a number ("12", "-0.25", "0x3c8f3c")
// or a comma-separated list of them.
public final class Settings {

    public static final int UNSET_VALUE = Integer.MIN_VALUE;

    private Hashtable values = new Hashtable();

    public Settings(String name) {
        this(ResourceLoader.loadResource(name));
    }

    public Settings(byte[] data) {
        if (data == null) {
            return;
        }
        String text = new String(data);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            int equals = line.indexOf('=');
            // Lines with no '=', or with nothing before it, are skipped; a later line with the
            // same key replaces the earlier one.
            if (equals > 0) {
                values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
            start = end + 1;
        }
    }

    public final int getInt(String key) {
        String value = (String) values.get(key);
        if (value == null) {
            return UNSET_VALUE;
        }
        // The division truncates towards zero, so "2.5" gives 2 and "-0.25" gives 0.
        return (int) (parseFixed(value) / 0x100000L);
    }

    public final long getLong(String key) {
        String value = (String) values.get(key);
        if (value == null) {
            // The unset marker is returned as it is, not shifted into fixed point.
            return UNSET_VALUE;
        }
        return parseFixed(value);
    }

    public final long[] getLongArray(String key) {
        String value = (String) values.get(key);
        if (value == null) {
            return null;
        }
        int count = 1;
        for (int i = value.indexOf(','); i >= 0; i = value.indexOf(',', i + 1)) {
            count++;
        }
        long[] result = new long[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = value.indexOf(',', start);
            if (end < 0) {
                end = value.length();
            }
            // An empty item between two commas parses as 0.
            result[i] = parseFixed(value.substring(start, end).trim());
            start = end + 1;
        }
        return result;
    }

    private static long parseFixed(String value) {
        if (value.startsWith("0x")) {
            // Hex values are shifted too, so getInt("0x3c8f3c") gives back the number itself.
            return Long.parseLong(value.substring(2), 16) << 20;
        }
        boolean negative = value.startsWith("-");
        if (negative) {
            value = value.substring(1);
        }
        int point = value.indexOf('.');
        String whole = point < 0 ? value : value.substring(0, point);
        long result = whole.length() == 0 ? 0 : Long.parseLong(whole) << 20;
        if (point >= 0) {
            long fraction = 0;
            long scale = 1;
            for (int i = point + 1; i < value.length(); i++) {
                fraction = fraction * 10 + (value.charAt(i) - '0');
                scale *= 10;
            }
            // For "-0.25", the whole part "0" gives 0, the fraction 25 over scale 100 adds (25 <<
            // 20) / 100 = 262144, and the result is then negated.
            result += (fraction << 20) / scale;
        }
        return negative ? -result : result;
    }
}
