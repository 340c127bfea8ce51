package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

/**
 * Any action a binding can run: a single action on an overlay, a link, a pause or a group.
 */
public abstract class BaseOverlayAction
{
}
