package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

/**
 * An action executed by an overlay's view, the one named by target or, without a target, the
 * view that sent the event.
 */
public class OverlayAction extends BaseOverlayAction
{
	public enum Type
	{
		PLAY("play"), //$NON-NLS-1$
		PAUSE("pause"), //$NON-NLS-1$
		STOP("stop"), //$NON-NLS-1$
		/**
		 * goToState expects value to hold the id of the target state.
		 */
		GOTO_STATE("goToState"), //$NON-NLS-1$
		NEXT_STATE("nextState"), //$NON-NLS-1$
		PREVIOUS_STATE("previousState"); //$NON-NLS-1$

		private final String _name;

		private Type(String name)
		{
			_name = name;
		}

		@Override
		public String toString()
		{
			return _name;
		}

		/**
		 * Matches the wire name ignoring case; null or an unknown name gives null.
		 */
		public static Type fromString(String s)
		{
			for (Type t : values())
			{
				if (t._name.equalsIgnoreCase(s))
					return t;
			}
			return null;
		}
	}

	public final Type type;

	/**
	 * Id of the overlay that executes the action; null for the sender.
	 */
	public String target;

	/**
	 * The action's argument, for GOTO_STATE the id of the state.
	 */
	public String value;

	public OverlayAction(Type type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		// Prints the wire name, for example "goToState(slideshow1, state2)". A missing target
		// prints as "null".
		return type + "(" + target + ", " + value + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
