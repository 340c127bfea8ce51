/*
 * Displays a PDF page region as an asset view and makes the page's hyperlinks tappable. When the
 * first bitmap is posted, the page's links are clipped to the sub-page region, shifted to its
 * origin and copied. After that, every scaling change rescales their rects by the view's scaling
 * factor. A single gesture listener, handed out for both plain and double-tap gestures, hit-tests
 * taps against those scaled rects. It routes external links to the navigation controller as URIs
 * and internal links as navto URIs. When the outliner preference is on, blue outlines are drawn
 * over the link areas of each posted bitmap before it is passed on.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.adobe.mupdf.LinkInfoRemote;

import java.util.ArrayList;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.PdfAsset;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnDoubleTapListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.image.RefCountedBitmap;
import nz.co.synenex.fomo.nelsonmarlb.image.RefCountedPdfBitmap;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

public class PdfAssetView extends AssetView implements HasOnDoubleTapListener, HasOnGestureListener {

    @Inject
    PreferencesService _preferencesService;

    /**
     * Stays true until the first bitmap is posted, so the link list is built once per view rather
     * than on every bitmap.
     */
    private boolean _firstPostBitmap = true;

    /**
     * Null until links are first fetched; afterwards holds copies whose rect is relative to the
     * sub-page region's top-left and whose scaledRect is in view pixels.
     */
    private ArrayList<LinkInfo> _hyperLinksInSubPageRegion = null;

    /**
     * The view's own copy of the renderer's sub-page region, in the same page coordinates as the
     * asset's link rects.
     */
    private final RectF _subPageRegion;
    private final PdfAsset _pdfAsset;
    private final boolean _hyperlinkOutlinerEnabled;

    public PdfAssetView(final CollectionContext context, final PdfAsset asset,
            final PdfAssetRenderer renderer, final LoadPriority.ContentType contentType,
            final float anchorScale, final float scalingFactorAdjuster, final SignalFactory signalFactory) {
        super(context, asset, renderer, contentType, anchorScale, scalingFactorAdjuster, signalFactory);
        _pdfAsset = asset;
        _subPageRegion = new RectF(renderer.getSubPageRegion());
        // Read once here, so toggling the preference later has no effect on an existing view.
        _hyperlinkOutlinerEnabled = _preferencesService.getBoolean("EnablePdfHyperlinkOutliner", false);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        // The same listener instance serves both roles, so tap and double-tap handling share one
        // object.
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returns true for every down event, signalling interest in the gesture that follows;
            // taps are only acted on in onSingleTapConfirmed.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean hitHyperLinks = false;

            if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty()) {
                // Raw event coordinates are screen-based, so the view's screen position is
                // subtracted to get view-local points comparable with scaledRect; a tap at raw
                // (300, 500) on a view at (100, 200) becomes (200, 300).
                final int[] currentLocation = new int[2];
                getLocationOnScreen(currentLocation);

                final PointF point = new PointF();
                point.x = e.getRawX() - currentLocation[0];
                point.y = e.getRawY() - currentLocation[1];

                // The loop does not stop at the first hit, so overlapping links are each handled
                // for one tap.
                for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++) {
                    final LinkInfo link = _hyperLinksInSubPageRegion.get(i);
                    // Links with no scaledRect yet are never hit.
                    if (link.scaledRect != null && link.scaledRect.contains(point.x, point.y)) {
                        if (link instanceof LinkInfoExternal) {
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "ExternalHyperlink: %s is tapped.", ((LinkInfoExternal) link).url);
                            hitHyperLinks = true;
                            final Uri uri = Uri.parse(((LinkInfoExternal) link).url);
                            _context.getNavigationController().handleUri(null, uri, true);
                        } else if (link instanceof LinkInfoInternal) {
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "InternalHyperlink: %d is tapped.", ((LinkInfoInternal) link).pageNumber);
                            hitHyperLinks = true;
                            final String navToUriString = "navto://relative/current#" + Integer.toString(((LinkInfoInternal) link).pageNumber);
                            _context.getNavigationController().handleNavToUri(Uri.parse(navToUriString));
                        } else if (link instanceof LinkInfoRemote) {
                            // Remote links are only logged, leaving hitHyperLinks false so the tap
                            // is reported as unhandled.
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "RemoteHyperlink: %s %d is tapped.", ((LinkInfoRemote) link).fileSpec,
                                    ((LinkInfoRemote) link).pageNumber);
                        } else {
                            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Unknown Hyperlink is tapped: %s" + link.toString());
                        }
                    }
                }
            }

            // True only if an external or internal link was hit.
            return hitHyperLinks;
        }
    };

    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd) {
        super.setScalingFactor(anchorScalingFactor, currentScalingFactor, viewport, onScaleEnd);
        // Link scaledRects depend on the scaling factor, so they are recomputed after every call,
        // whatever the onScaleEnd value.
        updateHyperLinks();
    }

    // The hyperlinks are fetched when the first bitmap is posted, and outlined on each posted
    // bitmap when the outliner is enabled.
    @Override
    protected synchronized void postBitmap(RefCountedBitmap pdfBitmap) {
        if (_firstPostBitmap) {
            _firstPostBitmap = false;
            fetchAndUpdateHyperLinks();
        }
        // Every bitmap posted to this view must be a RefCountedPdfBitmap; any other subtype throws
        // ClassCastException here.
        final RefCountedPdfBitmap refCountedPdfBitmap = (RefCountedPdfBitmap) pdfBitmap;

        if (_hyperlinkOutlinerEnabled) {
            // Drawing happens before super.postBitmap, so the outlines are already in the pixels
            // that get posted.
            outlinePdfHyperlink(refCountedPdfBitmap);
        }

        super.postBitmap(refCountedPdfBitmap);
    }

    private void fetchAndUpdateHyperLinks() {
        // Without a PdfAsset or its hyperLinks array the list stays null and no tap is handled as
        // a link.
        if (_pdfAsset != null && _pdfAsset.hyperLinks != null) {
            _hyperLinksInSubPageRegion = new ArrayList<LinkInfo>(); // need to reset hyperLink values.
            final LinkInfo[] hyperLinksInPage = _pdfAsset.hyperLinks;
            for (int i = 0; i < hyperLinksInPage.length; i++) {
                final LinkInfo link = hyperLinksInPage[i];

                // Check each hyperlink whether it lies within the sub page region.
                final RectF rect = new RectF(link.rect);
                // RectF.intersect clips rect to the overlap and returns false when there is none,
                // so links wholly outside the region are dropped; region (100,200)-(500,600) and
                // link (80,250)-(150,300) clip to (100,250)-(150,300), then shift to
                // (0,50)-(50,100).
                if (rect.intersect(_subPageRegion)) {
                    // Adjust the rect to fit into the sub page window.
                    rect.offset(-_subPageRegion.left, -_subPageRegion.top);

                    // A new LinkInfo is stored instead of altering the asset's link, so the asset
                    // keeps its page coordinates.
                    _hyperLinksInSubPageRegion.add(copyLinkInfoWithNewRect(link, rect));
                }
            }
            // Scaled rects are computed at once so taps and outlines work before any scale change.
            updateHyperLinks();
        }
    }

    private void updateHyperLinks() {
        if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty()) {
            for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++) {
                final LinkInfo link = _hyperLinksInSubPageRegion.get(i);
                final RectF origRect = link.rect;
                // Each edge is multiplied by the current scaling factor; (0,50)-(50,100) at factor
                // 2 becomes (0,100)-(100,200). The stored rect is left unchanged, so repeated
                // rescaling does not compound.
                final RectF adjRect = new RectF(origRect.left * _scalingFactor, origRect.top * _scalingFactor, origRect.right * _scalingFactor,
                        origRect.bottom * _scalingFactor);

                link.scaledRect = adjRect;
            }
        }
    }

    private void outlinePdfHyperlink(RefCountedPdfBitmap refCountedPdfBitmap) {
        if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty() && refCountedPdfBitmap != null) {
            final Bitmap bitmap = refCountedPdfBitmap.getBitmap();
            // The Canvas draws straight into the bitmap's pixels, so the bitmap must be mutable.
            final Canvas canvas = new Canvas(bitmap);
            for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++) {
                final LinkInfo link = _hyperLinksInSubPageRegion.get(i);
                if (link.scaledRect != null) {
                    final Paint paint = new Paint();
                    paint.setColor(Color.BLUE);
                    paint.setStrokeWidth(2f);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(link.scaledRect.left, link.scaledRect.top, link.scaledRect.right,
                            link.scaledRect.bottom, paint);
                }
            }
        }
    }

    /**
     * Builds a link of the same kind at the new coordinates, carrying over the URL, the page
     * number, or the file spec, page number and window flag.
     */
    private LinkInfo copyLinkInfoWithNewRect(LinkInfo link, RectF newRect) {
        LinkInfo linkCopy;
        if (link instanceof LinkInfoExternal) {
            linkCopy = new LinkInfoExternal(newRect.left, newRect.top, newRect.right, newRect.bottom, ((LinkInfoExternal) link).url);
        } else if (link instanceof LinkInfoInternal) {
            linkCopy = new LinkInfoInternal(newRect.left, newRect.top, newRect.right, newRect.bottom, ((LinkInfoInternal) link).pageNumber);
        } else if (link instanceof LinkInfoRemote) {
            linkCopy = new LinkInfoRemote(newRect.left, newRect.top, newRect.right, newRect.bottom, ((LinkInfoRemote) link).fileSpec,
                    ((LinkInfoRemote) link).pageNumber, ((LinkInfoRemote) link).newWindow);
        } else {
            // Any other LinkInfo subtype is logged and yields null.
            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Invalid LinkInfo");
            linkCopy = null;
        }
        return linkCopy;
    }
}
