/*
 * Shows a card whose content is an HTML banner in a web view, and makes sure the banner is
 * downloaded, parsed and has its shared resources installed before that web view is attached.
 * setCard swaps the banner and releases the old banner's purge blocker and pending download.
 * onAttachedToWindow starts downloadAndDisplayDynamicBanner, which either attaches a web view or
 * requests a download whose completion handler calls the same method again on the UI thread.
 * Change signals from the shared-resource references start a download or rebuild the view when a
 * new version appears. Size and placement come from the distilled template, and
 * _dynamicBannerOperationCreator is shared state guarded by this view's monitor.
 */
package nz.co.synenex.fomo.nelsonmarlb.browseview.view;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Card;
import nz.co.synenex.fomo.nelsonmarlb.model.DistilledCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ManifestJsonDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationTaskType;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicBannerDownloadOperationCreator;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.update.SharedResourceUpdateCheckOperationCreator;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.ViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public class HtmlCardView extends CardView implements HasOnGestureListener {

  // Injected from the application graph in the constructor.
  @Inject ArticleViewUtils _articleViewUtils;
  @Inject NetworkUtils _networkUtils;
  @Inject OperationFactory _operationFactory;
  @Inject OperationManager _operationManager;
  @Inject PurgeManager _purgeManager;
  @Inject SharedResourceUtils _sharedResourceUtils;
  @Inject ThreadUtils _threadUtils;
  @Inject ViewUtils _viewUtils;

  /**
   * Remembers focus so setOnFocus forwards only real changes, and so a web view added later by
   * addWebView is told at once that it is in view.
   */
  private boolean _isOnFocus = false;

  private BrowseView _browseView = null;
  private DynamicBanner _dynamicBanner = null;
  private CollectionElement _collectionElement = null;
  /**
   * Non-null from the moment a banner download is requested until its completion handler or a
   * cancellation clears it. It keeps downloadAndParseBanner from requesting a second download, and
   * it lets the handler recognise its own download.
   */
  private DynamicBannerDownloadOperationCreator _dynamicBannerOperationCreator = null;
  /**
   * A null value means the installed shared resources have not been fetched yet.
   * clearSharedResources unregisters each entry as a purge blocker and sets it back to null, so
   * the next display pass fetches the list again.
   */
  private List<SharedResource> _sharedResources = null;

  /**
   * The references that _referenceChangeHandler is attached to. The list is filled in the same
   * step as _sharedResources and emptied by clearSharedResources, which also removes the handler
   * from each reference.
   */
  private List<UnversionedReference<SharedResource>> _unversionedSharedResources = null;

  private HtmlCardWebView _webView;

  /**
   * Used while the template is not yet distilled: onMeasure adds this handler once to the
   * distillation signal, and the posted requestLayout measures the card again, this time at the
   * template's exact size.
   */
  private final Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {
    @Override public void onDispatch(Void data) {
      HtmlCardView.this.post(new Runnable() {
        @Override public void run() {
          HtmlCardView.this.requestLayout();
        }
      });
    }
  };

  /**
   * Watches the banner's shared-resource references. A true "tryAutoUpdate" starts a banner
   * download. A "currentVersion" change whose new value is installed tears down the web view and
   * rebuilds it with fresh shared resources.
   */
  private final Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>> _referenceChangeHandler =
      new Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<SharedResource>>> data) {
          for (PropertyChange<UnversionedReference<SharedResource>> change : data) {
            if ("tryAutoUpdate".equals(change.getPropertyName()) && (Boolean) change
                .getNewValue()) {
              DpsLog.d(DpsLogCategory.CARD_VIEW,
                  "[%x] Detected that a shared resource update is available for our banner. Downloading new version.",
                  HtmlCardView.this.hashCode());
              downloadAndParseBanner();
            } else if ("currentVersion".equals(change.getPropertyName())) {

              DpsLog.d(DpsLogCategory.CARD_VIEW,
                  "[%x] Detected that a shared resource update was downloaded for our banner. Unloading view to display new version.",
                  HtmlCardView.this.hashCode());

              // An uninstalled new version stops processing the rest of this change list and
              // leaves the current view untouched.
              if (!((SharedResource) change.getNewValue()).isInstalled()) {
                DpsLog.e(DpsLogCategory.CARD_VIEW,
                    "[%x] New version of the banner's shared resource is not installed. This should not happen.",
                    HtmlCardView.this.hashCode());
                break;
              } else {

                // Clearing the shared resources first makes downloadAndDisplayDynamicBanner fetch
                // the installed versions again. Passing false means that fetch is made with the
                // update flag off.
                _threadUtils.runOnUiThread(new Runnable() {
                  @Override public void run() {
                    if (_webView != null) {
                      DpsLog.d(DpsLogCategory.CARD_VIEW,
                          "[%x] We're displaying an old version of the banner. Removing view so that we can show the new version.",
                          HtmlCardView.this.hashCode());
                      removeAllViews();
                      _webView = null;
                    }

                    clearSharedResources();
                    downloadAndDisplayDynamicBanner(false);
                  }
                });
              }
            }
          }
        }
      };

  private OnGestureListener _gestureListener;

  /**
   * Injection runs before any injected field is read. Until a distilled template sets margins, the
   * card fills its RecyclerView cell.
   */
  public HtmlCardView(BrowseView browseView) {
    super(browseView.getContext());
    _browseView = browseView;
    MainApplication.getApplication().getApplicationGraph().inject(this);

    setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    _gestureListener = new OnGestureListener.SimpleOnGestureListener();
  }


  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Once the template is ready, the web view is placed at the template's metadataGroup rectangle
    // rather than at this view's full bounds.
    if (_distilledTemplate.initialized && _webView != null) {
      _webView.getView()
          .layout(_distilledTemplate.metadataGroup.left, _distilledTemplate.metadataGroup.top,
              _distilledTemplate.metadataGroup.right, _distilledTemplate.metadataGroup.bottom);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // With a distilled template of width 300 and height 200, the card measures exactly 300x200,
    // whatever specs the parent passes in.
    if (_distilledTemplate.initialized) {
      updateTemplateProperties();
      super.onMeasure(
          MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY));
    } else {
      _distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }


  @Override
  public void setDistilledTemplate(DistilledCardTemplate distilledTemplate) {
    // Passing the same instance again does nothing, so the layout params are not rebuilt.
    if (distilledTemplate != _distilledTemplate) {
      _distilledTemplate = distilledTemplate;
      updateTemplateProperties();
    }
  }

  private void updateTemplateProperties() {
    if (_distilledTemplate.initialized) {
      // Relies on the RecyclerView.LayoutParams set in the constructor; the margins are applied
      // and then the params are set again so the change takes effect.
      RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) getLayoutParams();
      lp.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop,
          _distilledTemplate.marginRight, _distilledTemplate.marginBottom);
      setLayoutParams(lp);
      setBackgroundColor(_distilledTemplate.backgroundColor);
    }
  }


  @Override
  public void setCard(Card card) {
    // The old banner is kept so that its purge blocker and download can be released after
    // super.setCard replaces the card.
    DynamicBanner previousDynamicBanner = _dynamicBanner;
    super.setCard(card);
    if (card != null) {
      _dynamicBanner = (DynamicBanner) card.getContentElement();
      _collectionElement = card.getCollectionElement();
      _purgeManager.registerPurgeBlocker(_dynamicBanner, this, false);
    } else {
      _dynamicBanner = null;
      _collectionElement = null;
    }

    // Any web view is detached on every call, even when the card is the same. onAttachedToWindow
    // or the reference handler attaches one again.
    if (_webView != null) {
      removeAllViews();
      _webView = null;
    }
    // Cleanup runs only when the banner really changed. Setting the same banner keeps its pending
    // download and its shared resources.
    if (previousDynamicBanner != null && previousDynamicBanner != _dynamicBanner) {
      // Cancel any pending download and release what was held for the old banner.
      synchronized (this) {
        if (_dynamicBannerOperationCreator != null) {
          _operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD,
              _dynamicBannerOperationCreator);
          _dynamicBannerOperationCreator.unregisterRemovedHandler();
          _dynamicBannerOperationCreator = null;
        }
      }
      _purgeManager.unregisterPurgeBlocker(previousDynamicBanner, this, false, true);
      clearSharedResources();
    }
  }

  private void clearSharedResources() {
    // _sharedResources serves as the guard for both lists, because downloadAndDisplayDynamicBanner
    // assigns them together.
    if (_sharedResources != null) {
      DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Clearing cached version of shared resources.",
          hashCode());
      for (UnversionedReference<SharedResource> unversionedReference : _unversionedSharedResources) {
        unversionedReference.getChangedSignal().remove(_referenceChangeHandler);
      }
      _unversionedSharedResources = null;
      for (SharedResource sharedResource : _sharedResources) {
        _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
      }
      _sharedResources = null;
    }
  }


  public void setOnFocus(boolean isOnFocus) {
    // If there is no web view yet, only the flag is updated; addWebView applies the focus state
    // when it attaches one.
    if (_isOnFocus != isOnFocus) {
      if (_webView != null) {
        if (isOnFocus) {
          _webView.getLifecycleDelegate().onInView();
          // Gaining focus also requests an update check for each of the banner's shared resources.
          checkForUpdatesOnSharedResources();
        } else {
          _webView.getLifecycleDelegate().onExitInView();
        }
      }
    }
    _isOnFocus = isOnFocus;
  }


  private void checkForUpdatesOnSharedResources() {
    // Without a banner or a collection element there is no collection to check against, so the
    // call logs and returns.
    if (_dynamicBanner == null || _collectionElement == null) {
      DpsLog.e(DpsLogCategory.CARD_VIEW,
          "Unable to check for shared resource updates. Banner or CollectionElement is null. banner=%s, collectionElement=%s",
          _dynamicBanner, _collectionElement);
      return;
    }

    List<DynamicContentSharedResource> contentSharedResources = _dynamicBanner.getSharedResources();

    for (DynamicContentSharedResource contentSharedResource : contentSharedResources) {
      UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();
      DpsLog.v(DpsLogCategory.CARD_VIEW,
          "[%x] Requesting shared resource update check for %s", HtmlCardView.this.hashCode(),
          reference.getEntityId());
      // One update-check operation is requested per reference, keyed by that reference.
      _operationManager.requestOperation(OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK,
          reference,
          new SharedResourceUpdateCheckOperationCreator(reference,
              _collectionElement.getCollection(), _operationFactory), false);
    }
  }


  private void addWebView() {
    Uri uri = _articleViewUtils.getDynamicContentHtmlUri(_dynamicBanner);

    // BrowseView caches web views by card and shared-resource list. A cached view may still be the
    // child of another card, so it is removed from that card first, because a view can have only
    // one parent.
    _webView = _browseView.getCachedWebview(_card, _sharedResources);
    if (_webView == null) {
      DynamicContentContext contentContext = new DynamicContentContext(_collectionElement,
          _dynamicBanner, _sharedResources);
      _webView = new HtmlCardWebView(_collectionContext, contentContext, uri);
      _browseView.addCachedWebview(_card, _webView);
    } else {
      ViewParent parent = _webView.getView().getParent();
      if (parent instanceof HtmlCardView) {
        ((HtmlCardView) parent).removeAllViews();
      }
    }

    // Attach the web view and load its content.
    // If the card is already in focus, trigger 'onInView' immediately.
    View view = _webView.getView();
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    view.setLayoutParams(params);
    _viewUtils.addView(this, view);
    // Content is loaded after the view is added. Calling onInView when the card is already focused
    // covers focus that arrived before the web view existed.
    _webView.loadContent();
    if (_isOnFocus) {
      _webView.getLifecycleDelegate().onInView();
    }
  }


  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView.onAttachedToWindow()", this.hashCode());
    // The first pass after attaching is the only one that allows shared-resource updates; later
    // passes from callbacks pass false.
    downloadAndDisplayDynamicBanner(true);
  }


  /**
   * Runs its checks in order: an up-to-date existing web view, a card, attachment, a banner that
   * is installed and parsed, a manifest, and installed shared resources. Only then does it add the
   * web view. When a step fails for lack of data, a banner download is requested, and its
   * completion calls this method again.
   */
  private void downloadAndDisplayDynamicBanner(boolean allowSharedResourceUpdates) {

    if (_webView != null) {
      // An existing web view that BrowseView reports as up to date ends the pass early.
      if (_browseView.isUpToDate(_webView, _card, _sharedResources)) {
        DpsLog.v(DpsLogCategory.CARD_VIEW,
            "[%x] WebView is not null. No need to add the WebView.", this.hashCode());
        return;
      } else {
        DpsLog.v(DpsLogCategory.CARD_VIEW,
            "[%x] WebView is not out of date. Need to update the WebView.", this.hashCode());
      }
    }


    if (_card == null) {

      DpsLog
          .v(DpsLogCategory.CARD_VIEW, "[%x] Card is null. Not showing DynamicBanner.",
              this.hashCode());

    } else if (!_viewUtils.isAttachedToWindow(this)) {

      DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView is not attached. Returning.",
          this.hashCode());

    } else {

      boolean isInstalled = _dynamicBanner.isInstalled();
      boolean isParsed = _dynamicBanner.isParsed();

      // Both isInstalled and isParsed need to be true.
      if (isInstalled && isParsed) {

        ManifestJsonDescriptor manifestJson = _dynamicBanner.getManifestJson();
        if (manifestJson == null) {
          DpsLog.v(DpsLogCategory.CARD_VIEW,
              "[%x] Must parse manifest json before getting list of shared resources.",
              this.hashCode());
          // Dispatch a download operation for the dynamic banner and return.
          downloadAndParseBanner();
        } else {
          // If we haven't started iterating over our shared resources yet, grab the list.
          if (_sharedResources == null) {
            // Updates are requested only when the caller allows them and the device is online. For
            // example, a call from the reference handler passes false, so no updates are requested
            // even when online.
            _sharedResources =
                _sharedResourceUtils.getInstalledSharedResources(manifestJson, this,
                    allowSharedResourceUpdates && _networkUtils.isOnline(), _purgeManager);
            // A null list sends the banner back for download; an empty list is valid and lets the
            // web view show.
            if (_sharedResources == null) {
              DpsLog.v(DpsLogCategory.CARD_VIEW,
                  "[%x] Shared resources were null. Shared resources must be non-null (including empty) before showing webview.",
                  this.hashCode());
              // Dispatch a download operation for the dynamic banner and return.
              downloadAndParseBanner();
              return;
            } else {
              // The listener list is built from the manifest's sharedResourcesMap, apart from the
              // installed list returned above.
              Collection<DynamicContentSharedResource> contentSharedResources =
                  manifestJson.sharedResourcesMap.values();
              _unversionedSharedResources = new ArrayList<>();
              for (DynamicContentSharedResource contentSharedResource : contentSharedResources) {
                UnversionedReference<SharedResource> reference =
                    contentSharedResource.getSharedResource();
                _unversionedSharedResources.add(reference);
                reference.getChangedSignal().add(_referenceChangeHandler);
              }
            }
          }
          // If WebView has not yet been set up, do it now!
          if (_webView == null) {
            DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Showing dynamic banner: %s", hashCode(),
                _dynamicBanner.getName());
            addWebView();
            // The card is marked complete as soon as a web view is attached.
            setDownloadComplete(true);
          }
        }

      } else {

        DpsLog.v(DpsLogCategory.CARD_VIEW,
            "[%x] Download needed. installed=%b, parsed=%b.", this.hashCode(), isInstalled,
            isParsed);

        downloadAndParseBanner();
      }
    }
  }

  /** Helper method which fires off a download operation. */
  private synchronized void downloadAndParseBanner() {

    // One download per view at a time; a call made while one is pending only logs.
    if (_dynamicBannerOperationCreator != null) {
      DpsLog.v(DpsLogCategory.CARD_VIEW,
          "[%x] DynamicBanner download operation creator was not null. Not re-downloading.",
          this.hashCode());
    } else {

      _dynamicBannerOperationCreator =
          new DynamicBannerDownloadOperationCreator(_collectionElement.getCollection(),
              _collectionElement, _dynamicBanner, new Signal.Handler<Operation>() {
            @Override public void onDispatch(Operation data) {
              DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Finished DynamicBanner download operation.",
                  HtmlCardView.this.hashCode());

              synchronized (HtmlCardView.this) {
                // Compares against the current creator's removed handler, so a completion from a
                // cancelled or replaced download is ignored and does not clear the newer creator.
                if (_dynamicBannerOperationCreator == null || _dynamicBannerOperationCreator
                    .getRemovedHandler() != this) {
                  DpsLog.v(DpsLogCategory.CARD_VIEW,
                      "[%x] DynamicBanner download operation dispatched for the wrong download (%s)",
                      HtmlCardView.this.hashCode(), _dynamicBannerOperationCreator);
                  return;
                }
                _dynamicBannerOperationCreator.unregisterRemovedHandler();
                _dynamicBannerOperationCreator = null;
              }

              // Download completion is flagged whatever the outcome, but only a COMPLETED state
              // goes back to the display logic on the UI thread, with updates disabled.
              setDownloadComplete(true);

              // If the operation succeeded, start the process of showing the Dynamic Banner
              // again!
              if (data.getState() == OperationState.COMPLETED) {
                _threadUtils.runOnUiThread(new Runnable() {
                  @Override public void run() {
                    downloadAndDisplayDynamicBanner(false);
                  }
                });
              }
            }
          }, _operationFactory);

      // The same creator object is what setCard and onDetachedFromWindow later pass to
      // cancelOperation.
      _operationManager
          .requestOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD,
              _dynamicBannerOperationCreator, _dynamicBannerOperationCreator, false);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView.onDetachedFromWindow()", this.hashCode());
    // Detaching cancels any pending banner download and clears the creator, so the next attach can
    // request a fresh one.
    _operationManager
        .cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD,
            _dynamicBannerOperationCreator);
    _dynamicBannerOperationCreator = null;
  }

  /**
   * Returns the simple listener created in the constructor.
   */
  @Override
  public OnGestureListener getOnGestureListener() {
    return _gestureListener;
  }

}
