/*
 * Builds ExceptionUtils for the object graph by constructor injection. attach resolves the
 * NetworkUtils and FileUtils bindings through the Linker, and getDependencies reports both as
 * needed to provide an instance. get then constructs a new ExceptionUtils from their values, so
 * attach must run before get.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider} implementation for {@code ExceptionUtils}.
 *
 */
public final class ExceptionUtils$$InjectAdapter extends Binding<ExceptionUtils> implements Provider<ExceptionUtils> {
  private Binding<NetworkUtils> networkUtils;
  private Binding<FileUtils> fileUtils;
  public ExceptionUtils$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching the @Singleton annotation on
    // ExceptionUtils.
    super("nz.co.synenex.fomo.nelsonmarlb.utils.ExceptionUtils", "members/nz.co.synenex.fomo.nelsonmarlb.utils.ExceptionUtils", true, ExceptionUtils.class);
  }
  @Override public void attach(Linker linker) {
    networkUtils = (Binding<NetworkUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", ExceptionUtils.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", ExceptionUtils.class, getClass().getClassLoader());
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(networkUtils);
    getBindings.add(fileUtils);
  }
  @Override public ExceptionUtils get() {
    ExceptionUtils result = new ExceptionUtils(networkUtils.get(), fileUtils.get());
    return result;
  }

}
