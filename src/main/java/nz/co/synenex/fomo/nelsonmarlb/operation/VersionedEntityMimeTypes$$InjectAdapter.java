/*
 * Lets the object graph create VersionedEntityMimeTypes with its no-argument constructor. The true
 * flag marks the binding singleton, and since there are no members to inject, get only constructs.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class VersionedEntityMimeTypes$$InjectAdapter extends Binding<VersionedEntityMimeTypes> implements Provider<VersionedEntityMimeTypes> {
  public VersionedEntityMimeTypes$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.operation.VersionedEntityMimeTypes", "members/nz.co.synenex.fomo.nelsonmarlb.operation.VersionedEntityMimeTypes", true, VersionedEntityMimeTypes.class);
  }

  @Override
  public VersionedEntityMimeTypes get() {
    VersionedEntityMimeTypes result = new VersionedEntityMimeTypes();
    
    return result;
  }
}
