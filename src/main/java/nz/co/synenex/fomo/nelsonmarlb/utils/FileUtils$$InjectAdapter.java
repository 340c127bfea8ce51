/*
 * Supplies FileUtils to the Dagger graph by calling its no-argument constructor, with no
 * dependencies to link and no fields to inject.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {
  public FileUtils$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the @Singleton annotation on
    // FileUtils.
    super("nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", "members/nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", true, FileUtils.class);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override
  public FileUtils get() {
    FileUtils result = new FileUtils();
    return result;
  }
}
