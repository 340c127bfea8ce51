/*
 * Callback for when a hosted page finishes loading, so the lifecycle can then send an appear event
 * that onInView had to hold back.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.delegates;

public interface IHtmlLifecycle {
    public void onPageFinished();
}
