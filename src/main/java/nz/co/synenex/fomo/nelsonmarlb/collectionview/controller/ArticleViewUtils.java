/*
 * Decides how article and collection content is opened and positioned. It classifies content as
 * HTML when the article is served from PhoneGap, its manifest has an HTML index, or it is a single
 * HTML tile, and it resolves the URI to load. It classifies a sideloaded folder by the
 * manifest.xml and Folio.xml files inside it. It decides whether a refresh or an entitlement check
 * must run before opening, and turns a saved scroll position into a pixel offset. The injector
 * sets the executor and network-utilities fields after construction, so the entitlement methods
 * need an injected instance.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.HtmlAsset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.LayoutType;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.ArticleScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.Tile;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.AccessState;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicContentManifestDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

@Singleton
public class ArticleViewUtils {

    @Inject
    BackgroundExecutor _executor;

    @Inject
    NetworkUtils _networkUtils;

    /**
     * Result of getSideloadedDirectoryType; NONE is returned when a folder matches none of the
     * file patterns.
     */
    public enum DirectoryType {
        ARTICLE_COLLECTION,
        FOLIO_ARTICLE,
        JUPITER_ARTICLE,
        NONE
    }

    @Inject
    public ArticleViewUtils() {
    }

    public boolean isHtmlArticle(ContentElement<?> element) {
        return isJupiterHtmlArticle(element) || isLegacyHtmlArticle(element);
    }

    public boolean isJupiterHtmlArticle(ContentElement<?> element) {

        if (element instanceof Article) {

            Article article = (Article) element;

            // A PhoneGap-served article counts as HTML without its manifest being checked.
            if (article.isServedFromPhoneGap()) {
                return true;
            }

            DynamicContentManifestDescriptor manifest = article.getManifest();

            // A missing manifest simply means the article is not this kind of HTML article.
            return manifest != null && manifest.isHtmlIndexType();
        }

        return false;

    }

    public boolean isLegacyHtmlArticle(ContentElement<?> element) {

        // A legacy HTML article is a single tile whose content is an HTML asset.

        if (element instanceof Article) {

            List<Tile> tiles = ((Article) element).getTiles();
            // Zero tiles or more than one tile gives false, even when one of them holds HTML.
            return tiles.size() == 1 && tiles.get(0).content instanceof HtmlAsset;
        }
        return false;
    }


    /**
     * Checks in order: a PhoneGap href parsed as-is, then a text/html manifest index under the
     * content root, then the source of a single HTML tile. It returns null for anything else, such
     * as a collection or a multi-tile article.
     */
    public Uri getDynamicContentHtmlUri(DynamicContent dynamicContent) {
        if (dynamicContent instanceof Article && ((Article) dynamicContent).isServedFromPhoneGap()) {
            return Uri.parse(dynamicContent.getContentHref());
        }

        DynamicContentManifestDescriptor manifest = dynamicContent.getManifest();
        // JUPITER article
        if (manifest != null && "text/html".equals(manifest.indexType)) {
            File file = new File(dynamicContent.getRoot(), manifest.indexHRef);
            return Uri.fromFile(file);
        }

        // FOLIO Single Tile Article
        if (dynamicContent instanceof Article) {
            List<Tile> tiles = ((Article) dynamicContent).getTiles();
            if (tiles.size() == 1 && tiles.get(0).content instanceof HtmlAsset) {
                File file = new File(dynamicContent.getRoot(), tiles.get(0).content.source);
                return Uri.fromFile(file);
            }
        }

        // FOLIO Collections
        return null;
    }



    /**
     * Looks only at the folder's direct children and one level below them, comparing names without
     * regard to case. For example, Folio.xml alone gives FOLIO_ARTICLE, while Folio.xml plus a
     * subfolder holding its own Folio.xml gives ARTICLE_COLLECTION.
     */
    public DirectoryType getSideloadedDirectoryType(File file) {

        boolean mightBeArticle = false;
        boolean hasArticleFolder = false;
        boolean mightBeArticleCollection = false;
        boolean hasArticleManifest = false;

        // listFiles gives null for a non-directory or an unreadable folder, so every flag stays
        // false and the result is NONE.
        File[] subfiles = file.listFiles();
        if (subfiles != null) {
            for (File subfile : subfiles) {
                if (subfile != null ) {
                    if ("manifest.xml".compareToIgnoreCase(subfile.getName()) == 0) {
                        mightBeArticle = true;
                    } else if ("Folio.xml".compareToIgnoreCase(subfile.getName()) == 0) {
                        mightBeArticleCollection = true;
                    }
                    else if (subfile.isDirectory()) {
                        File[] subsubfiles = subfile.listFiles();
                        if (subsubfiles != null) {
                            for (File subsubfile: subsubfiles) {
                                if (subsubfile != null) {
                                    if (!hasArticleFolder && "Folio.xml".compareToIgnoreCase(subsubfile.getName()) == 0) {
                                        hasArticleFolder = true;
                                    }
                                    else if (!hasArticleManifest && "manifest.xml".compareToIgnoreCase(subsubfile.getName()) == 0) {
                                        hasArticleManifest = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // manifest.xml at the top wins outright. Next, a top Folio.xml with no nested Folio.xml
        // means a single article. A nested manifest.xml, or a top Folio.xml with a nested one,
        // means a collection.
        return mightBeArticle?DirectoryType.JUPITER_ARTICLE : mightBeArticleCollection && !hasArticleFolder ? DirectoryType.FOLIO_ARTICLE : hasArticleManifest || mightBeArticleCollection && hasArticleFolder ? DirectoryType.ARTICLE_COLLECTION : DirectoryType.NONE;
    }

    /**
     * When needsRefresh is true, the short-circuit skips the entitlement checks, so no background
     * entitlement refresh is queued.
     */
    public boolean needsUpdateOperation(Article positionArticle, Collection parentCollection) {
        return needsRefresh(positionArticle) || (needsSynchronousEntitlementRefresh(parentCollection, positionArticle) && needsEntitlementRefresh(positionArticle));
    }

    public boolean needsRefresh(ContentElement contentElement) {
        // Sideloaded shells are never refreshed, because they have no remote source to refresh
        // from.
        return contentElement.isShell() && !contentElement.isSideloaded();
    }

    /**
     * Whether the passed element needs an entitlements refresh or not. This is false for
     * collections that are already entitled, and for articles that are sideloaded, FREE or
     * already entitled.
     */
    public boolean needsEntitlementRefresh(ContentElement element) {
        if (element instanceof Collection) {
            // isEntitled receives true when the device is not online, letting it answer from
            // offline state.
            return !element.isEntitled(!_networkUtils.isOnline());
        }

        if (element instanceof Article) {
            return !(element.isSideloaded() || ((Article)element).getAccessState() == AccessState.FREE || element.isEntitled(!_networkUtils.isOnline()));
        }

        // Only Collection and Article are handled; any other ContentElement subtype throws.
        throw new IllegalArgumentException("Unexpected ContentElement " + element);
    }

    /**
     * Returns true if the parent collection has no entitlement and the article is not FREE.
     * For a FREE article the collection's entitlements are refreshed asynchronously instead,
     * so that opening the article isn't blocked.
     */
    public boolean needsSynchronousEntitlementRefresh(final Collection collection,
            final Article article) {
        if (collection.hasEntitlement()) {
            return false;
        }

        if (article.getAccessState() == AccessState.FREE) {
            DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Asynchronously updating collection entitlements for %s",
                    collection.getId());

            // The refresh runs on the injected executor and this method returns before it
            // finishes, so callers still see the old entitlement state.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    collection.refreshEntitlements();
                }
            });

            return false;
        }

        return true;

    }

    /**
     * Calculates the starting article offset based on the scroll position stored in the
     * CollectionElement.
     */
    public int calculateArticleOffset(CollectionElement position, Article article,
            int unscaledPageGap) {
        // A null position or article, a missing saved scroll, or an article with no tiles all give
        // offset 0.
        if (position == null || article == null)
            return 0;

        int articleOffset = 0;
        // The cast assumes the stored position is an ArticleScrollPosition; any other
        // ScrollPosition subtype throws ClassCastException.
        ArticleScrollPosition positionScroll = (ArticleScrollPosition) position.getScrollPosition();
        List<Tile> articleTiles = article.getTiles();

        if (positionScroll == null || articleTiles.isEmpty()) {
            return 0;
        }

        boolean isHorizontal = article.getLayoutPolicy() == LayoutType.HORIZONTAL;

        if (positionScroll
                .getOptions() != ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
            // Unless recalculation is forced, the stored pixel offset is returned unchanged,
            // ignoring the tiles and the page gap.
            return positionScroll.getPixelOffset();
        }

        int focusIndex = 0;
        double fractionalOffset = positionScroll.getFractionOffset();

        // A percentage is relative to the total size of all tiles along the layout axis.
        if (positionScroll.isPercentage()) {
            int size = 0;

            for (Tile curTile : articleTiles) {
                size += isHorizontal ? curTile.bounds.width() : curTile.bounds.height();
            }

            // Example: tile heights 100, 200 and 300 (size 600) at 50 percent give 300 pixels.
            // Subtracting 100 leaves 200, and subtracting 200 leaves 0, so focusIndex is 1 with
            // fraction 200/200 = 1.0, the bottom of the second tile.
            double ratioScrolledPixels = fractionalOffset / 100.0 * size;

            // Find where we landed in the article
            for (Tile curTile : articleTiles) {
                int curSize = isHorizontal ? curTile.bounds.width() : curTile.bounds.height();

                ratioScrolledPixels -= curSize;

                if (ratioScrolledPixels <= 0) {
                    fractionalOffset = ratioScrolledPixels + curSize;
                    fractionalOffset /= curSize;
                    break;
                }

                // With more than 100 percent the loop ends with focusIndex equal to the tile
                // count, which the clamp below moves to the start of the last tile.
                focusIndex++;
            }
        } else {
            // Outside percentage mode, fractionOffset is used directly as the fraction of the
            // focused tile.
            focusIndex = positionScroll.getFocusIndex();
        }

        // Set to the last tile in the list
        if (focusIndex == -1 || focusIndex >= articleTiles.size()) {
            focusIndex = articleTiles.size() - 1;
            fractionalOffset = 0;
        }
        // Set to the first tile in the list
        else if (focusIndex < 0) {
            fractionalOffset = 0;
            focusIndex = 0;
        }

        Rect focusRect = articleTiles.get(focusIndex).bounds;

        if (isHorizontal) {
            // Example: a tile with left 800, width 400 and fraction 0.25 gives 800 + 100 = 900.
            articleOffset = focusRect.left
                    + (int) Math.round(focusRect.width() * fractionalOffset);
        } else {
            articleOffset = focusRect.top
                    + (int) Math.round(focusRect.height() * fractionalOffset);
            // Vertical layouts add (focusIndex - 1) page gaps; for example, index 3 with a gap of
            // 10 adds 20 pixels.
            articleOffset += ((focusIndex - 1) * unscaledPageGap);
        }

        return articleOffset;
    }
}
