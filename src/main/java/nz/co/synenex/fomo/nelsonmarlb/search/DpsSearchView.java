/*
 * A support-library SearchView that declines focus on a downward move with no prior focus
 * rectangle and otherwise focuses as usual.
 */
package nz.co.synenex.fomo.nelsonmarlb.search;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;

public class DpsSearchView extends SearchView
{
	public DpsSearchView(Context context)
	{
		super(context);
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect)
	{
		boolean retVal;

		// refuse downward focus requests that carry no previously focused rectangle
		if (FOCUS_DOWN == direction && previouslyFocusedRect == null)
		{
			// Returning false tells the caller that focus was not taken.
			retVal = false;
		}
		else
		{
			retVal = super.requestFocus(direction, previouslyFocusedRect);
		}

		return retVal;
	}
}
