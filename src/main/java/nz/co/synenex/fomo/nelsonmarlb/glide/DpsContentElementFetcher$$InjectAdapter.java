/*
 * Members-only Dagger binding that fills DpsContentElementFetcher's safe key generator field. The
 * null provide key at construction means the graph never creates fetchers itself; it only injects
 * into ones built elsewhere with a url. attach must run before injectMembers so the generator
 * binding is set.
 */
package nz.co.synenex.fomo.nelsonmarlb.glide;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsContentElementFetcher$$InjectAdapter extends Binding<DpsContentElementFetcher> implements MembersInjector<DpsContentElementFetcher> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;

  public DpsContentElementFetcher$$InjectAdapter() {
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.glide.DpsContentElementFetcher", false, DpsContentElementFetcher.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.glide.DpsSafeKeyGenerator", DpsContentElementFetcher.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_safeKeyGenerator);
  }

  @Override
  public void injectMembers(DpsContentElementFetcher object) {
    object._safeKeyGenerator = _safeKeyGenerator.get();
  }

}
