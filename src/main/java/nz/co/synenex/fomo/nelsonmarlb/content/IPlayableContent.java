/*
 * Content that exposes a play delegate for playback control.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IPlayable;

public interface IPlayableContent
{
    IPlayable getPlayDelegate();
}
