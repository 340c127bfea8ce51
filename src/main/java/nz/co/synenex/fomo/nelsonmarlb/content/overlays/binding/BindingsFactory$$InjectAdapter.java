package nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Binding stub, generated at compile time, which facilitates a hard reference between the Dagger Injector and instances of {@link BindingsFactory}.
 */
public final class BindingsFactory$$InjectAdapter extends Binding<BindingsFactory> implements Provider<BindingsFactory> {

  public BindingsFactory$$InjectAdapter() {
    // The final flag is the singleton marker, so Dagger caches the one instance this adapter
    // creates.
    super("nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.BindingsFactory", "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.BindingsFactory", true, BindingsFactory.class);
  }


  @Override
  public BindingsFactory get() {
    BindingsFactory result = new BindingsFactory();
    return result;
  }

}
