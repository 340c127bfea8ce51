/*
 * Stand-in for the Adobe Mobile SDK's visitor id service, com.adobe.mobile.Visitor, which is not
 * served. The marketing cloud id is a random id kept per install, made on first use; there is
 * none before Config.setContext.
 */
package com.adobe.mobile;

public final class Visitor {

    private Visitor() {
    }

    public static String getMarketingCloudId() {
        return Config.getInstallId("mid");
    }
}
