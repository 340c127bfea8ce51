/*
 * Declares gesture callbacks modelled on the platform's (down, show press, single tap, long press,
 * fling), adds up and cancel, and adds three scroll hooks: canScroll, allowScroll and doScroll.
 * Vector2D is an integer Point that unparcels as its own type, and ScrollDescriptor pairs a
 * consumed vector with a delta vector. doScroll takes the ScrollDescriptor type that canScroll
 * returns. SimpleOnGestureListener, implicitly public and static because it is nested in an
 * interface, also implements the platform double-tap callbacks, so one object can serve both
 * detectors.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener {
	public static class Vector2D extends Point {
		/**
		 * Starts from a zero vector and lets Point.readFromParcel fill x and y, so unparcelling
		 * yields a Vector2D rather than a plain Point.
		 */
		public static final Parcelable.Creator<Vector2D> CREATOR =
			new Parcelable.Creator<Vector2D>() {
        @Override
        public Vector2D createFromParcel(Parcel in) {
                Vector2D p = new Vector2D(0, 0);
                p.readFromParcel(in);
                return p;
        }

        @Override
        public Vector2D[] newArray(int size) {
                return new Vector2D[size];
        }
};
		public Vector2D(int x, int y) {
			super(x, y);
		}
		/**
		 * Copies the two ints, so later changes to either vector leave the other untouched.
		 */
		public Vector2D(Vector2D vector) {
			super(vector.x, vector.y);
		}
	}

	/**
	 * Both public vectors start at (0, 0), and each descriptor gets its own mutable pair.
	 */
	public static class ScrollDescriptor {
		public Vector2D consumed = new Vector2D(0, 0);
		public Vector2D delta = new Vector2D(0, 0);
	}

	/**
	 * No-op implementation of all gesture and double tap callbacks.
	 */
	public class SimpleOnGestureListener implements
			GestureDetector.OnDoubleTapListener, OnGestureListener {
		@Override
		public boolean onDown ( MotionEvent e ) {
			return false;
		}
		@Override
		public void onShowPress ( MotionEvent e ) {
		}
		@Override
		public boolean onSingleTapUp ( MotionEvent e ) {
			return false;
		}
		@Override
		public void onLongPress ( MotionEvent e ) {
		}
		@Override
		public boolean onFling ( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
			return false;
		}
		@Override
		public boolean onDoubleTap ( MotionEvent e ) {
			return false;
		}
		@Override
		public boolean onDoubleTapEvent ( MotionEvent e ) {
			return false;
		}
		@Override
		public boolean onUp(MotionEvent ev) {
			return false;
		}
		/**
		 * Returns null, so anything calling canScroll or doScroll on these defaults must cope with
		 * a null result.
		 */
		@Override
		public ScrollDescriptor canScroll(Vector2D scrollDelta) {return null;}
		/**
		 * Hands back the requested scroll unchanged; every other non-void default here returns
		 * false or null.
		 */
		@Override
		public Vector2D allowScroll(Vector2D scroll) {return scroll;}
		@Override
		public Vector2D doScroll(Vector2D delta, Vector2D scroll,
				ScrollDescriptor canMoveInfo) {return null;}
		@Override
		public void onCancel() {}
		@Override
		public boolean onSingleTapConfirmed ( MotionEvent e ) {
			return false;
		}
	}

	public abstract boolean onDown ( MotionEvent e );

	public abstract boolean onUp ( MotionEvent ev );

	public abstract void onCancel ();

	public abstract void onShowPress ( MotionEvent e );

	public abstract boolean onSingleTapUp ( MotionEvent e );

	public abstract void onLongPress ( MotionEvent e );

	public abstract boolean onFling( MotionEvent e1, MotionEvent e2,
		float velocityX, float velocityY );

	/**
	 * canScroll reports a descriptor for a requested delta, allowScroll may adjust the scroll it
	 * is given, and doScroll receives delta, scroll and a descriptor.
	 */
	public abstract ScrollDescriptor canScroll(Vector2D scrollDelta);
	public abstract Vector2D allowScroll(Vector2D scroll);
	public abstract Vector2D doScroll(Vector2D delta, Vector2D scroll,
			ScrollDescriptor cantScroll);
}
