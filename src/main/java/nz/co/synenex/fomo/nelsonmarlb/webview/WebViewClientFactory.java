/*
 * Singleton factory that hands out InAppBrowserClient instances.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;

@Singleton
public class WebViewClientFactory {

    @Inject
    public WebViewClientFactory() {
    }

    /**
     * Each call builds a new client from the given content and shared resources; nothing is cached
     * between calls.
     */
    public InAppBrowserClient createInAppBrowserClient(final DynamicContent dynamicContent, final Map<String, SharedResource> sharedResources) {
        return new InAppBrowserClient(dynamicContent, sharedResources);
    }

}
