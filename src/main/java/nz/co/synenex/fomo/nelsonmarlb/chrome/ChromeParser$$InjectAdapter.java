package nz.co.synenex.fomo.nelsonmarlb.chrome;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code ChromeParser} that injects the dependencies of {@code ChromeParser}.
 *
 */
public final class ChromeParser$$InjectAdapter extends Binding<ChromeParser> implements Provider<ChromeParser> {

  /**
   * The true marks ChromeParser as a singleton binding.
   */
  public ChromeParser$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeParser", "members/nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeParser", true, ChromeParser.class);
  }

  /**
   * Returns the fully-injected instance of {@code ChromeParser}.
   * This method is only called by the injector and should not
   * be invoked by client code.
   */
  @Override
  public ChromeParser get() {
    // ChromeParser has no injected fields, so construction alone finishes it and there is no
    // injectMembers.
    ChromeParser result = new ChromeParser();
    return result;
  }

}
