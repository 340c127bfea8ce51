package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions run together (PARALLEL) or one after another (SEQUENCE), loopCount times; a negative
 * loopCount repeats until cancelled.
 */
public class OverlayActionGroup extends BaseOverlayAction
{
	public enum Type
	{
		PARALLEL("parallel"), //$NON-NLS-1$
		SEQUENCE("sequence"); //$NON-NLS-1$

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
	 * Items may themselves be groups, since any BaseOverlayAction is accepted.
	 */
	public final List<BaseOverlayAction> actions = new ArrayList<BaseOverlayAction>();

	public int loopCount = 1;

	public OverlayActionGroup(Type type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		// For example "sequence(2)[play(null, null), sleep(500 x 1)]".
		return type + "(" + loopCount + ")" + actions; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
