package nz.co.synenex.fomo.nelsonmarlb.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.mupdf.LinkInfo;

import java.io.IOException;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;

/**
 * Opens PDF files by path and renders their pages. Page indexes count from 0; page coordinates are
 * PDF points with the origin at the page's top left.
 */
public interface PdfLibrary {

    /**
     * Number of pages; valid page indexes run from 0 to this minus 1.
     */
    int getPageCount(String path) throws IOException;

    Dimension getPageSize(String path, int pageIndex) throws IOException;

    /**
     * The page's hyperlinks, their rectangles in page coordinates.
     */
    LinkInfo[] getPageLinks(String path, int pageIndex) throws IOException;

    /**
     * Renders the given region of the page (the whole page when null) into a new bitmap of the
     * given size.
     */
    Bitmap renderPage(String path, int pageIndex, Rect pageRegion, int width, int height) throws IOException;

    /**
     * Logs what the library holds open and has rendered, for diagnostics.
     */
    void logResourceInformation();
}
