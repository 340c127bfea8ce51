/*
 * Fills ArticleSharedResource's static persistence manager from the Dagger graph: attach looks up
 * the binding by its key, and inject, which needs attach to have run first, copies the bound
 * instance into the static field that getDao reads.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.joins;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;

/**
 * Injects the PersistenceManager into the static field of ArticleSharedResource.
 */
public final class ArticleSharedResource$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager", ArticleSharedResource.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    ArticleSharedResource._persistenceManager = _persistenceManager.get();
  }
}
