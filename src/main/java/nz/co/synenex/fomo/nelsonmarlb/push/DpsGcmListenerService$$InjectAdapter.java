/*
 * Dagger binding that builds DpsGcmListenerService and fills its PushService field. attach must
 * run first, because it looks up the PushService binding and the GcmListenerService members
 * binding by key through the Linker. getDependencies then reports both, and injectMembers sets the
 * field before handing the object to the supertype binding.
 */
package nz.co.synenex.fomo.nelsonmarlb.push;

import com.google.android.gms.gcm.GcmListenerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final  class DpsGcmListenerService$$InjectAdapter extends Binding<DpsGcmListenerService> implements MembersInjector<DpsGcmListenerService>, Provider<DpsGcmListenerService> {
  private Binding<PushService> _pushService;
  private Binding<GcmListenerService> supertype;

  public DpsGcmListenerService$$InjectAdapter() {
    // The false flag makes each get call create a new instance rather than sharing one.
    super("nz.co.synenex.fomo.nelsonmarlb.push.DpsGcmListenerService", "members/nz.co.synenex.fomo.nelsonmarlb.push.DpsGcmListenerService", false, DpsGcmListenerService.class);
  }

  @Override
  public void attach(Linker linker) {
    _pushService = (Binding<PushService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.push.PushService", DpsGcmListenerService.class, getClass().getClassLoader());
    // The supertype members binding is requested as not requiring injections and as a library
    // binding, since GcmListenerService may have nothing to inject.
    supertype = (Binding<GcmListenerService>) linker.requestBinding("members/com.google.android.gms.gcm.GcmListenerService", DpsGcmListenerService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into the members set because all injection here is into fields; the
    // constructor-dependency set stays empty.
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DpsGcmListenerService get() {
    DpsGcmListenerService result = new DpsGcmListenerService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsGcmListenerService object) {
    object._pushService = _pushService.get();
    supertype.injectMembers(object);
  }

}
