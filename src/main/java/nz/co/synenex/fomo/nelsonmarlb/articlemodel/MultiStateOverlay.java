package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A stack of states of which one shows at a time, as in a slideshow. Each state holds its own
 * overlays. States are kept in document order, keyed by id.
 */
public class MultiStateOverlay extends Overlay
{
	/**
	 * The property a multi-state overlay's view publishes when its state changes, with the new
	 * state's id as value.
	 */
	public static final String PROPERTY_STATE = "state"; //$NON-NLS-1$

	/**
	 * The children belong to this state and show only while it is the current state.
	 */
	public static final class State
	{
		public final String id;

		public final List<Overlay> children = new ArrayList<Overlay>();

		public State(String id)
		{
			this.id = id;
		}
	}

	/**
	 * Keeps document order, so next and previous follow the manifest. A duplicate id replaces the
	 * earlier state but keeps its position.
	 */
	public final LinkedHashMap<String, State> states = new LinkedHashMap<String, State>();

	/**
	 * The state shown first; null shows none until an action picks one.
	 */
	public String initialStateId;

	public boolean autoStart = false;

	/**
	 * Milliseconds before an auto start.
	 */
	public int autoStartDelay = 0;

	/**
	 * Milliseconds each state shows while playing.
	 */
	public int transitionDelay = 2000;

	/**
	 * Passes through the states while playing; negative plays until stopped.
	 */
	public int loopCount = 1;

	/**
	 * Playing ends on the last state instead of going back to the first.
	 */
	public boolean stopAtLast = false;

	public boolean crossFade = true;

	/**
	 * Milliseconds a cross-fade between two states takes.
	 */
	public int crossFadeDuration = 500;

	/**
	 * A tap moves to the next state.
	 */
	public boolean tapEnabled = true;

	/**
	 * A swipe moves to the next or previous state.
	 */
	public boolean swipeEnabled = true;

	/**
	 * A swipe ends the last state instead of wrapping around.
	 */
	public boolean swipeStop = false;

	public MultiStateOverlay(String id)
	{
		super(id);
	}
}
