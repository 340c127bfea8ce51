/*
 * Dagger binding that builds and fills the singleton AnalyticsTracker: attach looks up five
 * dependency bindings by key, getDependencies reports them as members-injection needs, and get or
 * injectMembers copies their values into the tracker's fields. The linker must call attach before
 * get or injectMembers, because those read the binding fields that attach fills.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.utils.AlertUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * A binding for {@link AnalyticsTracker}'s constructor.
 */
public final class AnalyticsTracker$$InjectAdapter extends Binding<AnalyticsTracker> implements MembersInjector<AnalyticsTracker>, Provider<AnalyticsTracker> {
  /**
   * Bindings for the tracker's five injected fields; they stay null until attach runs.
   */
  private Binding<AlertUtils> _alertUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<DeviceUtils> _deviceUtils;

  public AnalyticsTracker$$InjectAdapter() {
    // The two keys name the provided type and its members-injection form; the true flag marks the
    // binding as singleton, in line with the class's @Singleton annotation.
    super("nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker", "members/nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker", true, AnalyticsTracker.class);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each lookup uses the dependency's fully qualified name as its key; AnalyticsTracker.class is
    // passed as the requester, and this adapter's class loader is used to resolve the class.
    _alertUtils = (Binding<AlertUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.AlertUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", AnalyticsTracker.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", AnalyticsTracker.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", AnalyticsTracker.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   *
   * @param getBindings database of dependencies (not used here).
   * @param injectMembersBindings add dependencies to fully inject an instance (but not construct).
   */
  @Override
  public void getDependencies(
      Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set and none into getBindings, because the
    // constructor takes no arguments and all five values arrive through field injection.
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
  }

  /**
   * {@inheritDoc}
   * 
   * Invoke annotated, no-arg constructor and perform injections.
   */
  @Override
  public AnalyticsTracker get() {
    // The no-arg constructor leaves all five fields null, so injectMembers must run before the
    // instance is handed out.
    AnalyticsTracker result = new AnalyticsTracker();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   * 
   * Inject fields in a class previously instantiated.
   */
  @Override
  public void injectMembers(AnalyticsTracker object) {
    // Fields are assigned directly, so the target fields must stay visible to this package;
    // renaming a field in AnalyticsTracker requires the matching change here.
    object._alertUtils = _alertUtils.get();
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
