/*
 * Configuration a web view reads at setup: its owning contexts and content element, which of four
 * kinds it is, its id, and flags for scaling, interaction, migration and transparent background.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;

public interface IDpsWebViewSetting {

    enum WebViewType {ARTICLE, OVERLAY, CARD, DIALOG};

    CollectionContext getCollectionContext();
    ContentElement getContentElement();
    DynamicContentContext getContentContext();
    WebViewType getWebViewType();
    String getWebViewId();
    boolean scaleContentToFit();
    boolean userInteractionEnabled();
    boolean isMigrated();
    boolean useTransparentBackground();


}
