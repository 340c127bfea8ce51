/*
 * Wires the nine collaborators of OverlayFactory through Dagger's binding graph. attach looks up
 * one Binding per dependency type, getDependencies reports them to the graph, and get builds a new
 * OverlayFactory and fills its fields through injectMembers. attach must run before get or
 * injectMembers, because the binding fields stay null until it has run.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager;
import nz.co.synenex.fomo.nelsonmarlb.content.RendererFactory;
import nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.MediaUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MediaUtils> _mediaUtils;

  public OverlayFactory$$InjectAdapter() {
    // The two keys are the type's provide key and its members-injection key. The true flag marks
    // the binding as a singleton, which matches the @Singleton annotation on OverlayFactory. It is
    // what lets Dagger reuse one instance, even though get itself builds a new one on each call.
    super("nz.co.synenex.fomo.nelsonmarlb.content.overlays.OverlayFactory", "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified class name as the key.
    // OverlayFactory.class is given as the requester, so a failed lookup can be traced back to it,
    // and this adapter's class loader is used to load the type.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.content.RendererFactory", OverlayFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils", OverlayFactory.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory", OverlayFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", OverlayFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", OverlayFactory.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils", OverlayFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", OverlayFactory.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager", OverlayFactory.class, getClass().getClassLoader());
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.MediaUtils", OverlayFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve a list of dependencies to include in loading this binding
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine bindings go into injectMembersBindings and none into getBindings. The dependencies
    // are written into fields after construction, not passed to the constructor, so getBindings is
    // left unchanged.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_mediaUtils);
  }

  /**
   * Returns the key's backing value.
   *
   * @return backing value
   */
  @Override
  public OverlayFactory get() {
    // The no-argument constructor leaves every field null, so the instance is usable only after
    // injectMembers has filled it.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Sets the {@code @Inject}-annotated fields of the given instance.
   */
  @Override
  public void injectMembers(OverlayFactory object) {
    // Each get() resolves through that dependency's own binding. This assignment works only
    // because the target fields in OverlayFactory are package-private and this adapter lives in
    // the same package.
    object._rendererFactory = _rendererFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
