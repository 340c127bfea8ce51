/*
 * Web view for an HTML card tile. The constructor rejects a null URI, sets display flags, and
 * builds a lifecycle delegate with tile-foreground load priority from the injected factory. It
 * also registers a visibility blocker so the card is not counted as visible while its page loads.
 * When the page finishes, the view fades from transparent to opaque over 300 ms, and the blocker
 * is released as the fade starts.
 */
package nz.co.synenex.fomo.nelsonmarlb.browseview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.content.LoadPriority;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegateFactory;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsAbstractWebView;
import nz.co.synenex.fomo.nelsonmarlb.webview.IDpsWebViewSetting;

public class HtmlCardWebView extends DpsAbstractWebView {
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    /**
     * Private token used only as the identity handed to addVisibilityBlocker and
     * removeVisibilityBlocker; as an instance field, each card has its own, so one card's blocker
     * cannot release another's.
     */
    private final Object HTMLCARD_VISIBILITY_BLOCKER = new Object();

    public HtmlCardWebView( CollectionContext collectionContext, final DynamicContentContext contentContext, 
                                final Uri uri) {
        super( IDpsWebViewSetting.WebViewType.CARD, collectionContext, contentContext, "HTMLCard", false );
        // A null URI fails fast with IllegalArgumentException before any delegate is built or any
        // flag is set.
        if ( uri == null ) {
            throw new IllegalArgumentException( "Uri is null" );
        }
        _uri = uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        // Relies on the injected factory already being set at this point in the constructor; the
        // delegate also receives the signal factory and thread utilities held by the superclass.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this,
                LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory, _threadUtils);
        postConstructInitialize();

        // Kept until the fade-in animation starts in onPageFinished().
	_lifecycleDelegate.addVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);

        final View view = _dpsCordovaWebView.getView();
        view.setContentDescription(contentContext.getDynamicContent().getTitle());
        // Pivot at the top-left corner so any scaling of the view grows from that corner rather
        // than from the centre.
        view.setPivotX( 0.0f );
        view.setPivotY( 0.0f );
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onPageFinished( ) {
        super.onPageFinished( );
        View view = _dpsCordovaWebView.getView();
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        alpha.setDuration( 300L );
        alpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation ) {
                getLifecycleDelegate().removeVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);
            }
        });
        alpha.start();
    }
}
