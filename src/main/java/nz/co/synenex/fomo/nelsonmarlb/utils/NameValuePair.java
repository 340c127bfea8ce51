package nz.co.synenex.fomo.nelsonmarlb.utils;

/**
 * An immutable name and value, used for query parameters and request headers.
 */
public class NameValuePair {

    private final String _name;
    private final String _value;

    public NameValuePair(final String name, final String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

    @Override
    public String toString() {
        // For logging: a null name or value prints as "null", while encodeUrlParameters sends a
        // null value as an empty one.
        return _name + "=" + _value;
    }
}
