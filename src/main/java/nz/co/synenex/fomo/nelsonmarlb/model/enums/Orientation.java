/*
 * Holds two orientations; toString returns the capitalised label given to each, e.g. PORTRAIT
 * gives "Portrait".
 */
package nz.co.synenex.fomo.nelsonmarlb.model.enums;

public enum Orientation {
    PORTRAIT("Portrait"),
    LANDSCAPE("Landscape");

    String _orientation = null;

    Orientation(String orientation) {
        _orientation = orientation;
    }

    @Override
    public String toString() {
        return _orientation;
    }
}
