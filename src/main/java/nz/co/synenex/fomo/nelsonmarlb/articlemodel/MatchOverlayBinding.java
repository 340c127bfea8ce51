package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

/**
 * Holds while the property named property of the overlay named source has the given value, for
 * example a button shown selected while a slideshow is at one of its states.
 */
public class MatchOverlayBinding
{
	public String source;

	public String property;

	/**
	 * Compared as a string, for example a state id under MultiStateOverlay.PROPERTY_STATE.
	 */
	public String value;
}
