/*
 * Dagger binding for StreamFactory; get calls the no-argument constructor, and the true flag
 * passed to Binding marks it singleton, so injectors share one factory.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {
  public StreamFactory$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.utils.factories.StreamFactory", "members/nz.co.synenex.fomo.nelsonmarlb.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    StreamFactory result = new StreamFactory();
    return result;
  }
}
