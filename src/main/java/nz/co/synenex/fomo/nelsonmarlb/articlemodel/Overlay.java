package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * An interactive element placed over an article, in article coordinates. Overlays are compared by
 * identity, so each parsed overlay is its own key.
 */
public abstract class Overlay
{
	public final String id;

	/**
	 * In the parent's coordinates: the article, or a frame's content for children of a
	 * ScrollableFrameOverlay.
	 */
	public Rect bounds;

	public String contentDescriptionForAutomation;

	/**
	 * Actions run when an event fires on this overlay (or on the overlay a binding names as its
	 * source).
	 */
	public final List<OnEventOverlayBinding> bindings = new ArrayList<OnEventOverlayBinding>();

	/**
	 * Conditions on other overlays' properties that this overlay's view reacts to.
	 */
	public final List<MatchOverlayBinding> matchBindings = new ArrayList<MatchOverlayBinding>();

	/**
	 * No equals or hashCode override, so two overlays with the same id are still different keys.
	 */
	public Overlay(String id)
	{
		this.id = id;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "(" + id + ", " + bounds + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
