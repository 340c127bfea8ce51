/*
 * Lays out up to five PeekabooView slots in one row of equal columns, left to right: far-left,
 * near-left, in-view, near-right and far-right. onMeasure keeps the full offered width but only a
 * fifth of the offered height, and gives every set slot the same exact size. onLayout then places
 * each slot in its own fifth of the measured width. Any slot that is null is skipped by measuring,
 * layout and setMaxSize alike, so a partly filled row still lays out.
 */
package nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo;

import android.content.Context;
import android.view.ViewGroup;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;

/**
 * Container for PeekabooView
 * 
 */
public class PeekabooController extends ViewGroup {
	//
	// Fields
	//
	private PeekabooView _inView;
	private PeekabooView _nearLeft;
	private PeekabooView _nearRight;
	private PeekabooView _farLeft;
	private PeekabooView _farRight;

	//
	// Protected Methods
	//

	// extend
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// evenly distribute the width space for all children
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The row is a fifth as tall as offered: a height spec of 1000 gives a measured height of
		// 200.
		height = height / 5;
		
		setMeasuredDimension(width, height);

		// making the width slightly smaller to show a gap between children
		width = width / 5 - 2;
		
		// The width spec is a fifth of the width less two pixels, to leave a gap. With width 1000
		// each child is told 198, which equals the 401 to 599 span onLayout gives the centre slot.
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
	    if (_inView != null) _inView.measure(widthSpec,heightSpec);
	    if (_nearLeft != null) _nearLeft.measure(widthSpec,heightSpec);
	    if (_nearRight != null) _nearRight.measure(widthSpec,heightSpec);
	    if (_farLeft != null) _farLeft.measure(widthSpec,heightSpec);
	    if (_farRight != null) _farRight.measure(widthSpec,heightSpec);
	}

	// extend
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Positions come from the measured width rather than l and r. Each slot runs from one
		// pixel after its fifth starts to one pixel before it ends, which is the same two-pixel
		// shrink used in onMeasure.
		if (_inView != null) _inView.layout(1+getMeasuredWidth()*2/5,0,getMeasuredWidth()*3/5-1,getMeasuredHeight());
		if (_nearRight != null) _nearRight.layout(1+getMeasuredWidth()*3/5,0,getMeasuredWidth()*4/5-1,getMeasuredHeight());
		if (_nearLeft != null) _nearLeft.layout(1+getMeasuredWidth()*1/5,0,getMeasuredWidth()*2/5-1,getMeasuredHeight());
		if (_farLeft != null) _farLeft.layout(1,0,getMeasuredWidth()*1/5-1,getMeasuredHeight());
		if (_farRight != null) _farRight.layout(1+getMeasuredWidth()*4/5,0,getMeasuredWidth()-1,getMeasuredHeight());
	}
	
	/**
	 * Like measure and layout, this skips any of the five views that have not been set.
	 */
	public void setMaxSize(Dimension maxDimension)
	{
		if (_inView != null) _inView.setMaxSize(maxDimension);
		if (_nearRight != null) _nearRight.setMaxSize(maxDimension);
		if (_nearLeft != null) _nearLeft.setMaxSize(maxDimension);
		if (_farRight != null) _farRight.setMaxSize(maxDimension);
		if (_farLeft != null) _farLeft.setMaxSize(maxDimension);
	}
	
	//
	// Constructor
	//
	protected PeekabooController(Context context) {
		super(context);
	}
}
