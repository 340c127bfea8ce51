/*
 * Names either the Google marketplace or none, with no extra data.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.enums;

public enum Marketplace {
    GOOGLE,
    NONE
}
