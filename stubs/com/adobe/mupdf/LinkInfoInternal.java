/*
 * Stand-in for the PDF renderer library's link to a page of the same document
 * (com.adobe.mupdf.LinkInfoInternal). pageNumber counts from 0.
 */
package com.adobe.mupdf;

public class LinkInfoInternal extends LinkInfo {
    public final int pageNumber;

    public LinkInfoInternal(float left, float top, float right, float bottom, int pageNumber) {
        super(left, top, right, bottom);
        this.pageNumber = pageNumber;
    }
}
