package nz.co.synenex.fomo.nelsonmarlb.utils;

import java.util.Arrays;

/**
 * A dotted version number such as "2.1.0". Missing trailing parts count as 0, so "2.1" equals
 * "2.1.0".
 */
public final class Version implements Comparable<Version> {

    private final int[] _parts;

    private Version(final int[] parts) {
        _parts = parts;
    }

    /**
     * Throws IllegalArgumentException for null or empty text, and NumberFormatException for a part
     * that is not a non-negative integer, e.g. "1.x".
     */
    public static Version fromString(final String s) {
        if (s == null || s.trim().isEmpty()) {
            throw new IllegalArgumentException("Version string must be non-empty");
        }
        // Limit -1 keeps empty tokens, so "1..2" and "1." fail in parseInt and are not silently
        // shortened.
        final String[] tokens = s.trim().split("\\.", -1);
        final int[] parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            // parseInt accepts a sign, so "-1" gets this far and is rejected below, while "+1" is
            // read as 1.
            parts[i] = Integer.parseInt(tokens[i]);
            if (parts[i] < 0) {
                throw new NumberFormatException("Negative version part in " + s);
            }
        }
        return new Version(parts);
    }

    private int getPart(final int index) {
        return index < _parts.length ? _parts[index] : 0;
    }

    @Override
    public int compareTo(final Version another) {
        // The shorter version is padded with zeros, so "2.1" and "2.1.1" compare 0 with 1 in the
        // last place, and "2.1" is smaller.
        final int length = Math.max(_parts.length, another._parts.length);
        for (int i = 0; i < length; i++) {
            final int diff = Integer.compare(getPart(i), another.getPart(i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        // Equality goes through compareTo so that "2.1" equals "2.1.0", which agrees with
        // hashCode.
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are dropped so that equal versions hash alike.
        int length = _parts.length;
        while (length > 0 && _parts[length - 1] == 0) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(_parts, length));
    }

    @Override
    public String toString() {
        // Prints the parts as they were parsed: "2.1" and "2.1.0" stay different in text although
        // they are equal, and "01" prints as "1".
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(_parts[i]);
        }
        return sb.toString();
    }
}
