/*
 * Checks that a signal made by SignalFactory calls a handler added with add on every dispatch
 * until it is removed, and a handler added with addOnce only on the first dispatch after it was
 * added.
 */
package nz.co.synenex.fomo.nelsonmarlb.signal;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignalFactoryTest {

    @Test
    public void oneShotHandlersFireOnceAndPersistentOnesEveryTime() {
        SignalFactory.SignalImpl<String> signal = new SignalFactory().createSignal();
        final List<String> persistent = new ArrayList<>();
        final List<String> once = new ArrayList<>();
        // Each handler appends to its own list, so the calls each one received can be checked in
        // order.
        Signal.Handler<String> persistentHandler = persistent::add;
        Signal.Handler<String> onceHandler = once::add;
        signal.add(persistentHandler);
        signal.addOnce(onceHandler);

        signal.dispatch("a");
        signal.dispatch("b");

        assertEquals(List.of("a", "b"), persistent);
        assertEquals(List.of("a"), once);

        // After removal, dispatching "c" must leave the persistent list at its two earlier items.
        signal.remove(persistentHandler);
        signal.dispatch("c");
        assertEquals(List.of("a", "b"), persistent);
    }
}
