/*
 * Contract for play state and volume control, with a listener told of each state change together
 * with the content it belongs to.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.delegates;

import nz.co.synenex.fomo.nelsonmarlb.content.IPlayableContent;

public interface IPlayable {
    public enum PlayState {RESET, PLAYING, PAUSED}

    public boolean play();

    public boolean pause();

    public void release();

    public boolean reset();

    public PlayState getPlayState();

    public void setOnPlayStateChangedListener(IPlayable.OnPlayStateChangedListener listener);

    /**
     * Expects a volume from 0 to 1 inclusive and returns whether the stored value changed, as
     * ContentPlayDelegate does.
     */
    public boolean changeVolume(float volume);

    public float getVolume();

    public static interface OnPlayStateChangedListener {
        public void onPlayStateChange(final IPlayableContent playable, final IPlayable.PlayState PlayState);
    }
}
