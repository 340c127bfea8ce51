/*
 * Stand-in for the PDF renderer library's hyperlink type (com.adobe.mupdf.LinkInfo), which is not
 * served. A link's rectangle is in page coordinates with the origin at the page's top left;
 * scaledRect is filled in by the view that shows the page.
 */
package com.adobe.mupdf;

import android.graphics.RectF;

public class LinkInfo {
    public final RectF rect;
    public RectF scaledRect;

    public LinkInfo(float left, float top, float right, float bottom) {
        rect = new RectF(left, top, right, bottom);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + rect;
    }
}
