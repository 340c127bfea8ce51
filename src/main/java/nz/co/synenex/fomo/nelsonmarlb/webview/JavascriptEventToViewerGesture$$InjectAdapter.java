/*
 * Dagger binding that fills the gesture-detector field of JavascriptEventToViewerGesture. attach
 * asks the linker for the detector binding, getDependencies reports it so the graph can validate
 * it, and injectMembers copies the resolved instance into the field.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureDetector;

public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture>
  implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<DpsGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // A null provide key makes this binding members-only: it injects into an existing object and
    // never constructs one.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  @Override
  public void attach(Linker linker) {
    _centralGestureDetector = (Binding<DpsGestureDetector>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureDetector", JavascriptEventToViewerGesture.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    object._centralGestureDetector = _centralGestureDetector.get();
  }
}
