/*
 * Holds the playback state of one video overlay: seek position, playing flag, a finished seek time
 * and an analytics tracker. The seek and playing setters write under the inherited write lock and,
 * only when given YES, dispatch their signal with the sender after releasing the lock, so
 * listeners run unlocked. The getters read under the read lock. The finished seek time is read and
 * written without any lock.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.model;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.analytics.OverlayTracker;
import nz.co.synenex.fomo.nelsonmarlb.analytics.VideoOverlayTracker;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.VideoOverlay;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.CustomVideoView;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public class VideoOverlayViewModel extends AbstractContentViewModel<VideoOverlay> {
	
	private int _seekTime = 0;
	private boolean _isPlaying = false;
	/**
	 * Stays -1 until setFinishedSeekTime is called.
	 */
	private int _finishedPlayingSeekTime = -1;
	/**
	 * Works only because the superclass constructor injected _signalFactory before these
	 * initializers run.
	 */
	private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
	private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
	private VideoOverlayTracker _tracker;

	public VideoOverlayViewModel(VideoOverlay overlay, DynamicContent dynamicContent, CollectionElement collectionElement) {
		super(overlay, dynamicContent);
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// Throws ClassCastException unless dynamicContent is an Article; a null passes the cast.
		_tracker = new VideoOverlayTracker(overlay, (Article)dynamicContent, collectionElement);
	}

	public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
		return _seekTimeChangedSignal;
	}

	public void setSeekTime(int seekTime, CustomVideoView sender, DispatchChange dispatchChange) {
		_writeLock.lock();
		try {
			_seekTime = seekTime;
		}
		finally {
			_writeLock.unlock();
		}
		// Dispatch happens after unlock; with NO the new value is stored silently.
		if(dispatchChange == DispatchChange.YES)
			_seekTimeChangedSignal.dispatch(sender);
	}

	public int getSeekTime() {
		_readLock.lock();
		try {
			return _seekTime;
		}
		finally {
			_readLock.unlock();
		}
	}

	public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
		return _isPlayingChangedSignal;
	}

	public void setPlaying(boolean playing, Object sender, DispatchChange dispatchChange) {
		_writeLock.lock();
		try {
			_isPlaying = playing;
		}
		finally {
			_writeLock.unlock();
		}
		if(dispatchChange == DispatchChange.YES)
			_isPlayingChangedSignal.dispatch(sender);
	}

	public boolean isPlaying() {
		_readLock.lock();
		try {
			return _isPlaying;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * Unlike seek time and playing, this value is neither locked nor signalled.
	 */
	public void setFinishedSeekTime(int seekTime) {
		_finishedPlayingSeekTime = seekTime;
	}

	public int getFinishedSeekTime() {
		return _finishedPlayingSeekTime;
	}

	/**
	 * Marks the video as not playing and rewinds the seek time to zero.
	 */
	public void reset() {
		// Fires neither signal, so listeners are not told about the rewind; the finished seek time
		// is left as it was.
		_writeLock.lock();
		try {
			_isPlaying = false;
			_seekTime = 0;
		}
		finally {
			_writeLock.unlock();
		}
	}

	public OverlayTracker getTracker() {
		return _tracker;
	}
}
