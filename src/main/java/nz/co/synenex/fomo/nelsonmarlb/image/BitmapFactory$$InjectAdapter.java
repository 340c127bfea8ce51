/*
 * Supplies BitmapFactory instances to the Dagger 1 object graph without reflection. The linker
 * first calls attach to look up the four collaborator bindings by key. getDependencies then
 * reports them so the graph can link them, and get builds a BitmapFactory from their current
 * values.
 */
package nz.co.synenex.fomo.nelsonmarlb.image;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;

public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements Provider<BitmapFactory> {
  private Binding<FileUtils> fileUtils;
  private Binding<BitmapUtils> bitmapUtils;
  private Binding<BitmapPool> bitmapPool;
  private Binding<MemoryManager> memoryManager;

  public BitmapFactory$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory", "members/nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory", true, BitmapFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name; attach must run before get, or these fields are
    // still null.
    fileUtils = (Binding<FileUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", BitmapFactory.class, getClass().getClassLoader());
    bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils", BitmapFactory.class, getClass().getClassLoader());
    bitmapPool = (Binding<BitmapPool>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.image.BitmapPool", BitmapFactory.class, getClass().getClassLoader());
    memoryManager = (Binding<MemoryManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager", BitmapFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are constructor dependencies, so nothing goes into injectMembersBindings.
    getBindings.add(fileUtils);
    getBindings.add(bitmapUtils);
    getBindings.add(bitmapPool);
    getBindings.add(memoryManager);
  }

  @Override
  public BitmapFactory get() {
    // Argument order must match the BitmapFactory constructor.
    BitmapFactory result = new BitmapFactory(fileUtils.get(), bitmapUtils.get(), bitmapPool.get(), memoryManager.get());
    return result;
  }

}
