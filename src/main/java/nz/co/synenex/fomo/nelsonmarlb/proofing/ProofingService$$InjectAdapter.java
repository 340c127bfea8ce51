/*
 * Dagger binding for ProofingService. attach() asks the linker for the BackgroundExecutor and
 * DeviceUtils bindings. get() builds the service with its no-argument constructor and fills both
 * fields through injectMembers(). attach() must run before get() or injectMembers(), or the
 * binding fields are still null.
 */
package nz.co.synenex.fomo.nelsonmarlb.proofing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

public final class ProofingService$$InjectAdapter extends Binding<ProofingService> implements MembersInjector<ProofingService>, Provider<ProofingService> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<DeviceUtils> _deviceUtils;

  public ProofingService$$InjectAdapter() {
    // Passes the provider key and the members key; false marks the binding as not a singleton.
    super("nz.co.synenex.fomo.nelsonmarlb.proofing.ProofingService", "members/nz.co.synenex.fomo.nelsonmarlb.proofing.ProofingService", false, ProofingService.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", ProofingService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", ProofingService.class, getClass().getClassLoader());
  }

  /**
   * Both are reported only as members-injection dependencies, because the constructor takes no
   * arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_deviceUtils);
  }

  @Override public ProofingService get() {
    ProofingService result = new ProofingService();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ProofingService object) {
    // Each value comes from that dependency's own binding, so its scope decides whether the
    // instance is shared.
    object._executor = _executor.get();
    object._deviceUtils = _deviceUtils.get();
  }

}
