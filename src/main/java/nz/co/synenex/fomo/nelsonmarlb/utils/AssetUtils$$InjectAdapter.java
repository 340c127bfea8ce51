/*
 * Dagger binding that builds the AssetUtils singleton by passing the linked Context binding's
 * value to its constructor; attach must run before get.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.utils.AssetUtils", "members/nz.co.synenex.fomo.nelsonmarlb.utils.AssetUtils", true, AssetUtils.class);
  }

  @Override public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a constructor argument, so it goes in getBindings rather than the
    // members-injection set, and no members are injected after construction.
    getBindings.add(context);
  }

  @Override public AssetUtils get() {
    AssetUtils result = new AssetUtils(context.get());
    return result;
  }
}
