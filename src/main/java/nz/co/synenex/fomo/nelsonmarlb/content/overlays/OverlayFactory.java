/*
 * Turns article overlay models into view objects. contentForOverlay checks the model's runtime
 * type and builds the matching IOverlayView, handing it the injected helpers it needs. An image
 * overlay may become a crossfade view that stacks a thumbnail, a full-size layer and a PDF
 * viewport layer. A hyperlink overlay is rewritten as a button overlay whose click opens the link,
 * then built like any other button. Multi-state views receive the factory itself, and the
 * package-private helpers at the end build state views and audio notification parts; all of them
 * depend on the injected fields being set first.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Asset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.AudioOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ButtonOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.HyperlinkOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ImageOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ImagePanOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ImageSequenceOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.MultiStateOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OnEventOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OpenLinkAction;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.PdfAsset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.RasterAsset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ScrollableFrameOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.VideoOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.WebviewOverlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.model.VideoOverlayViewModel;
import nz.co.synenex.fomo.nelsonmarlb.content.LoadPriority;
import nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager;
import nz.co.synenex.fomo.nelsonmarlb.content.RendererFactory;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.web.WebOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.MediaUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A single shared instance per graph means every view built here shares the same injected helpers.
 */
@Singleton
public class OverlayFactory {

    @Inject RendererFactory _rendererFactory;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject MediaUtils _mediaUtils;

    /**
     * The first matching instanceof branch wins, so a model that is a subtype of an earlier type
     * takes that earlier branch. A null overlay, or a type not listed here, returns null.
     */
    public IOverlayView contentForOverlay(
            CollectionContext context,
            DynamicContentContext contentContext,
            Overlay overlay,
            float scale,
            IOverlayDataStore data) {
        IOverlayView result = null;

        if (overlay instanceof ImageOverlay) {
            result = contentForImageOverlay(context, contentContext, (ImageOverlay) overlay, scale);
        } else if (overlay instanceof HyperlinkOverlay) {
            result = contentForHyperlinkOverlay(context, contentContext, (HyperlinkOverlay) overlay, data);
        } else if(overlay instanceof MultiStateOverlay) {
            // The view gets this factory, so it can call createStateView for its states, plus a
            // new slideshow task factory of its own.
            result = new MultiStateOverlayView(context, contentContext, (MultiStateOverlay) overlay, data, this,
                    new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils);
        } else if(overlay instanceof ButtonOverlay) {
            result = contentForButtonOverlay(context, contentContext, (ButtonOverlay) overlay, data);
        } else if(overlay instanceof WebviewOverlay) {
            result = new WebOverlayView(context, contentContext, (WebviewOverlay) overlay, _signalFactory, _threadUtils);
        } else if(overlay instanceof VideoOverlay) {
            // The video view does not take the raw model. It uses the view model that
            // context.getOverlay returns, and the cast throws ClassCastException if that result is
            // any other type.
            result = new VideoOverlayView(context, contentContext,
                    (VideoOverlayViewModel) context.getOverlay(context, contentContext, overlay), _signalFactory);
        } else if(overlay instanceof ScrollableFrameOverlay) {
            result = new ScrollableFrameOverlayView(context, contentContext, (ScrollableFrameOverlay) overlay, scale, _signalFactory);
        }  else if(overlay instanceof ImageSequenceOverlay) {
            result = new ImageSequenceOverlayView(context, contentContext, (ImageSequenceOverlay) overlay, _bitmapUtils);
        } else if(overlay instanceof ImagePanOverlay) {
            result = new ImagePanOverlayView(context, contentContext, (ImagePanOverlay) overlay, scale, _signalFactory);
        } else if(overlay instanceof AudioOverlay) {
            result = new AudioOverlayView(context, contentContext, (AudioOverlay) overlay, _executor, _threadUtils, _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, this._signalFactory);
        }

        return result;
    }

    /**
     * Returns null and logs a warning when the model has no asset; otherwise it always returns a
     * view.
     */
    private IOverlayView contentForImageOverlay(
            CollectionContext context,
            DynamicContentContext contentContext,
            ImageOverlay model,
            float scale) {
        IOverlayView result = null;

        if(model.asset == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", model.id);
        } else {
            // PDF assets are passed shouldScale = false and every other asset type gets true. The
            // same flag is used for the thumbnail as well.
            boolean shouldScale = !(model.asset instanceof PdfAsset);

            ImageOverlayView thumbnail = null;
            ImageOverlayView fullSize = null;
            ImageOverlayView viewport = null;

            // The thumbnail is optional and loads with the OVERLAY_BACKGROUND content type,
            // separate from the main OVERLAY load.
            if(model.thumbnail != null) {
                thumbnail = new ImageOverlayView(context, contentContext, model, model.thumbnail,
                        _rendererFactory.rendererForAsset(model.thumbnail),
                        LoadPriority.ContentType.OVERLAY_BACKGROUND,
                        scale, _signalFactory, shouldScale);
            }

            // A PDF asset gets two layers from the same asset. The first uses a renderer made with
            // false and OVERLAY; the second uses one made with true and the OVERLAY_VIEWPORT
            // content type.
            if(model.asset instanceof PdfAsset) {
                fullSize = new ImageOverlayView(context, contentContext, model, model.asset,
                        _rendererFactory.rendererForPdfAsset((PdfAsset)model.asset, false, null),
                        LoadPriority.ContentType.OVERLAY,
                        scale, _signalFactory, shouldScale);

                viewport = new ImageOverlayView(context, contentContext, model, model.asset,
                        _rendererFactory.rendererForPdfAsset((PdfAsset) model.asset, true, null),
                        LoadPriority.ContentType.OVERLAY_VIEWPORT,
                        scale, _signalFactory, shouldScale);
            } else {
                fullSize = new ImageOverlayView(context, contentContext, model, model.asset,
                        _rendererFactory.rendererForAsset(model.asset),
                        LoadPriority.ContentType.OVERLAY,
                        scale, _signalFactory, shouldScale);
            }

            // A crossfade view is built only when an extra layer exists. A raster asset with no
            // thumbnail returns the full-size view alone, while a PDF asset always has a viewport
            // and so is always wrapped.
            if(viewport != null || thumbnail != null) {
                result = new CrossfadeOverlayView(context.getActivity(), LoadPriority.ContentType.OVERLAY,
                        thumbnail, fullSize, viewport, _signalFactory, contentContext, model, -1);
            } else {
                result = fullSize;
            }

            // The description is set on whichever view was returned, so with a crossfade it lands
            // on the wrapper view rather than on a single layer.
            if(model.contentDescriptionForAutomation != null) {
                result.getView().setContentDescription(model.contentDescriptionForAutomation);
            }
        }

        return result;
    }

    /**
     * Returns null when the hyperlink has no bounds, since the bounds give the button its frame
     * and size its state images.
     */
    private ButtonOverlayView contentForHyperlinkOverlay(
            CollectionContext context,
            DynamicContentContext contentContext,
            HyperlinkOverlay model,
            IOverlayDataStore data) {
        ButtonOverlayView result;

        if(model.bounds == null) {
            result = null;
        } else {
            ButtonOverlay buttonOverlay = new ButtonOverlay(model.id);
            buttonOverlay.bounds = model.bounds;

            // The URI string is used as the description only when a URI exists and no explicit
            // description does. For example, a URI with the description "Buy" keeps "Buy", and
            // with no URI the explicit value is copied even if it is null.
            if(model.uri != null && model.contentDescriptionForAutomation == null) {
                buttonOverlay.contentDescriptionForAutomation = model.uri.toString();
            } else {
                buttonOverlay.contentDescriptionForAutomation = model.contentDescriptionForAutomation;
            }

            // The synthetic button carries a single CLICK binding whose action opens the URI,
            // passing on the model's navigation-confirmation and open-in-app flags.
            OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            OpenLinkAction action = new OpenLinkAction(model.uri, model.requestNavigationConfirmation, model.openInApplication);
            binding.action = action;
            buttonOverlay.bindings.add(binding);

            if (model.upStateAssetUri != null) {
                // The up and down state images become raster assets sized to the overlay bounds.
                // Bounds 200 wide and 50 high give Dimension(200, 50) for each state that has a
                // URI.
                Asset upStateAsset = new RasterAsset(model.upStateAssetUri, model.upStateAssetSource, new Dimension(model.bounds.width(), model.bounds.height()));
                buttonOverlay.normalAsset = upStateAsset;
            }

            if (model.downStateAssetUri != null) {
                Asset downStateAsset = new RasterAsset(model.downStateAssetUri, model.downStateAssetSource, new Dimension(model.bounds.width(), model.bounds.height()));
                buttonOverlay.downAsset = downStateAsset;
            }

            result = contentForButtonOverlay(context, contentContext, buttonOverlay, data);
        }

        return result;
    }

    /**
     * A single pass-through to the ButtonOverlayView constructor, shared by real button overlays
     * and by the buttons made from hyperlinks.
     */
    private ButtonOverlayView contentForButtonOverlay(
            CollectionContext context,
            DynamicContentContext contentContext,
            ButtonOverlay model,
            IOverlayDataStore data) {
        ButtonOverlayView result;

        result = new ButtonOverlayView(context, contentContext, model, data,
                this._rendererFactory, this._signalFactory, _threadUtils, _bitmapUtils);

        return result;
    }

    /**
     * Package-private builder for one state of a multi-state overlay. It passes this factory and
     * the article view helpers on to the StateView.
     */
    StateView createStateView(
            CollectionContext context,
            DynamicContentContext contentContext,
            MultiStateOverlay.State state, float scale, IOverlayDataStore data) {
        return new StateView(context, contentContext, state, scale, data, this, _articleViewUtils, this._threadUtils, this._signalFactory);
    }

    /**
     * The layout is resolved against the application's package name from MainApplication, not from
     * any caller's context.
     */
    RemoteViews getViewForAudioNotification() {
        return new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.view_audio_notification);
    }

    /**
     * Returns a new, unconfigured builder on each call, bound to the context the caller supplies.
     */
    NotificationCompat.Builder getBuilderForAudioNotification(Context c) {
        return new NotificationCompat.Builder(c);
    }
}
