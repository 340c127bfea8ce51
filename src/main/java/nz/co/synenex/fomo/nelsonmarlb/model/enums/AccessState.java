/*
 * Maps access levels to and from lowercase words: parse matches "free", "metered" or "protected"
 * ignoring case and returns null for null or any other text, and toString gives those words back.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.enums;

public enum AccessState {
    FREE,
    METERED,
    PROTECTED;

    public static AccessState parse(String state) {
        if (state != null) {
            String lcState = state.toLowerCase();

            if (lcState.equals("free")) {
                return FREE;
            } else if (lcState.equals("metered")) {
                return METERED;
            } else if (lcState.equals("protected")) {
                return PROTECTED;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return (this == FREE) ? "free" : (this == METERED) ? "metered" : (this == PROTECTED) ? "protected" : null ;
    }
}
