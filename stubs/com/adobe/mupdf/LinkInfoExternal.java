/*
 * Stand-in for the PDF renderer library's external (URI) link type (com.adobe.mupdf.LinkInfoExternal).
 */
package com.adobe.mupdf;

public class LinkInfoExternal extends LinkInfo {
    public final String url;

    public LinkInfoExternal(float left, float top, float right, float bottom, String url) {
        super(left, top, right, bottom);
        this.url = url;
    }
}
