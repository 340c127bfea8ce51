/*
 * Stand-in for the PDF renderer library's application hook (com.adobe.reader.ARApp), which is not
 * served. The app lists it among its Dagger static injections, so it keeps the one static field
 * the graph fills: the application context.
 */
package com.adobe.reader;

import android.content.Context;

import javax.inject.Inject;

public class ARApp {
    @Inject
    static Context _appContext;
}
