/*
 * Fills five fields of a DpsAbstractWebView for Dagger's object graph. attach looks up one binding
 * per dependency by its class-name key, getDependencies reports all five so the linker resolves
 * them, and injectMembers copies each binding's instance into the matching field. attach must run
 * before injectMembers, because the binding fields start out null.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Dagger members injector for DpsAbstractWebView fields.
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<DpsCordovaWebViewFactory> _dpsCordovaWebViewFactory;

    public DpsAbstractWebView$$InjectAdapter() {
        // The null provide key means the graph only fills the fields of this abstract class and
        // never constructs it; false marks the binding as not a singleton.
        super(null, "members/nz.co.synenex.fomo.nelsonmarlb.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
    }

    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names, so moving or renaming a dependency class means
        // updating its string here.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", DpsAbstractWebView.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", DpsAbstractWebView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", DpsAbstractWebView.class, getClass().getClassLoader());
        _dpsCordovaWebViewFactory = (Binding<DpsCordovaWebViewFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.webview.DpsCordovaWebViewFactory", DpsAbstractWebView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes in the members-injection set; getBindings stays empty because no
        // constructor is involved.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_dpsCordovaWebViewFactory);
    }

    @Override
    public void injectMembers(DpsAbstractWebView object) {
        // Direct assignment needs these fields to be visible from this package, so they cannot be
        // private in DpsAbstractWebView.
        object._signalFactory = _signalFactory.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        object._dpsCordovaWebViewFactory = _dpsCordovaWebViewFactory.get();
    }
}
