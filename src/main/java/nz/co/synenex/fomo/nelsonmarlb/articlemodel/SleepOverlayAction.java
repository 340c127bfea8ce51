package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

/**
 * Waits timeInMs, loopCount times (once when loopCount is zero or below), before the next action
 * of a sequence.
 */
public class SleepOverlayAction extends BaseOverlayAction
{
	/**
	 * The total wait is timeInMs times loopCount. For example, 500 x 3 waits 1500 ms.
	 */
	public int timeInMs;

	public int loopCount = 1;

	@Override
	public String toString()
	{
		return "sleep(" + timeInMs + " x " + loopCount + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
