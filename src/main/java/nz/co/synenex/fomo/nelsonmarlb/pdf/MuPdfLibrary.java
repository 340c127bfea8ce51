/*
 * Each public method holds this object's lock and reaches its document through open, which reuses
 * the MuPdfDocument already open for that path or opens and caches a new one. The cache holds at
 * most four documents and drops the least recently used. The render count and the cache's paths
 * feed logResourceInformation, which also reports memory through the statically injected
 * DeviceUtils.
 */
package nz.co.synenex.fomo.nelsonmarlb.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.MuPdfDocument;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;

/**
 * PdfLibrary over the PDF renderer. Keeps the most recently used documents open, so the pages of
 * one file don't parse it again for every tile.
 */
public class MuPdfLibrary implements PdfLibrary {

    /**
     * Capacity of the document cache: opening a fifth path evicts the least recently touched
     * document, and that document's next use opens and parses its file again.
     */
    private static final int MAX_OPEN_DOCUMENTS = 4;

    /**
     * Static, filled by the graph's static injection.
     */
    @Inject
    static DeviceUtils _deviceUtils;

    /**
     * In access order, so the eldest entry is the least recently used document.
     */
    private final Map<String, MuPdfDocument> _documents = new LinkedHashMap<String, MuPdfDocument>(MAX_OPEN_DOCUMENTS, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, MuPdfDocument> eldest) {
            // Runs after each put, so with four entries cached, adding a fifth makes size 5 and
            // the eldest entry in access order is removed.
            return size() > MAX_OPEN_DOCUMENTS;
        }
    };

    /**
     * Counts draw calls for the resource log only; nothing resets it.
     */
    private int _renderedPages = 0;

    @Override
    public synchronized int getPageCount(String path) throws IOException {
        return open(path).countPages();
    }

    @Override
    public synchronized Dimension getPageSize(String path, int pageIndex) throws IOException {
        RectF box = open(path).getPageBox(pageIndex);
        // The page box is in points and is rounded to whole numbers, so a 595.3 by 841.9 box gives
        // a Dimension of 595 by 842.
        return new Dimension(Math.round(box.width()), Math.round(box.height()));
    }

    @Override
    public synchronized LinkInfo[] getPageLinks(String path, int pageIndex) throws IOException {
        return open(path).getPageLinks(pageIndex);
    }

    @Override
    public synchronized Bitmap renderPage(String path, int pageIndex, Rect pageRegion, int width, int height) throws IOException {
        MuPdfDocument document = open(path);
        DpsLog.v(DpsLogCategory.PDF, "MuPdfLibrary.renderPage(%s, %d, %s) at %dx%d", path, pageIndex, pageRegion, width, height);
        _renderedPages++;
        return document.drawPage(pageIndex, width, height);
    }

    @Override
    public synchronized void logResourceInformation() {
        DpsLog.i(DpsLogCategory.PDF, "MuPdfLibrary: %d open document(s) %s, %d page render(s), memory in use %d of %d MB",
                _documents.size(), _documents.keySet(), _renderedPages, _deviceUtils.getCurrentMemoryUsage() / (1024 * 1024),
                _deviceUtils.getMaxMemory());
    }

    /**
     * Callers must hold the lock, as every caller here does: in an access-ordered map even get
     * moves the entry, so a lookup changes the map.
     */
    private MuPdfDocument open(String path) throws IOException {
        MuPdfDocument document = _documents.get(path);
        if (document == null) {
            // A constructor that throws leaves nothing cached, so the next call for the path tries
            // to open it again.
            document = new MuPdfDocument(path);
            _documents.put(path, document);
            DpsLog.d(DpsLogCategory.PDF, "MuPdfLibrary opened %s: %d page(s)", path, document.countPages());
        }
        return document;
    }
}
