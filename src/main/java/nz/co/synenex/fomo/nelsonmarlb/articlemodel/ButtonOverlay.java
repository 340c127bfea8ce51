package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

/**
 * A button: an image for each of its normal, pressed (down) and selected states, and bindings
 * that say what a click does. Any of the images may be null.
 */
public class ButtonOverlay extends Overlay
{
	public Asset normalAsset;

	public Asset downAsset;

	public Asset selectedAsset;

	/**
	 * What a click does comes from the inherited bindings, not from fields here.
	 */
	public ButtonOverlay(String id)
	{
		super(id);
	}
}
