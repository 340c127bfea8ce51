/*
 * Supplies DpsGestureDetector instances to a Dagger 1 object graph. attach resolves the bindings
 * for the two constructor arguments, getDependencies reports them to the graph, and get builds a
 * detector from their current values.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsGestureDetector$$InjectAdapter extends Binding<DpsGestureDetector> implements Provider<DpsGestureDetector> {
  private Binding<Context> context;
  private Binding<DpsGestureListener> listener;

  public DpsGestureDetector$$InjectAdapter() {
    // The third argument marks this binding as a singleton, matching the @Singleton annotation on
    // DpsGestureDetector.
    super("nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureDetector", "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureDetector", true, DpsGestureDetector.class);
  }

  @Override
  public void attach(Linker linker) {
    // attach must run before get, or both binding fields are still null when get dereferences
    // them.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", DpsGestureDetector.class, getClass().getClassLoader());
    listener = (Binding<DpsGestureListener>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureListener", DpsGestureDetector.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(listener);
  }

  @Override
  public DpsGestureDetector get() {
    DpsGestureDetector result = new DpsGestureDetector(context.get(), listener.get());
    return result;
  }

}
