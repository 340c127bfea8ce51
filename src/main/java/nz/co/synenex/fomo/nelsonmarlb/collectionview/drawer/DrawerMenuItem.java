/*
 * Pairs a drawer row kind with an optional payload; the one-argument constructor leaves the
 * payload null, and DrawerItemHolder casts it according to the kind.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer;

public class DrawerMenuItem {
	public DrawerMenuItem(ItemType type, Object extra) {
		this.type = type;
		this.extra = extra;
	}

	public DrawerMenuItem(ItemType type) {
		this.type = type;
		this.extra = null;
	}

	final public ItemType type;
	final public Object extra;

	public enum ItemType {
		BRANDING_IMAGE,
		COLLECTION_ELEMENT,
		SIGN_IN,
		SETTINGS,
		MY_PROJECTS,
		DIVIDER,
		TEST_ACTIVITY
	}
}
