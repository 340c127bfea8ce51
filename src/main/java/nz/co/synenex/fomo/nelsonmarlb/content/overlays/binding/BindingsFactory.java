/*
 * Injectable singleton that builds a new OverlayActionTaskScheduler on each call, passing the
 * executor and task limit through unchanged.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BindingsFactory {

    @Inject
    public BindingsFactory() {
    }

    OverlayActionTaskScheduler getOverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        return new OverlayActionTaskScheduler(executor, maxSimultaneousTasks);
    }
}
