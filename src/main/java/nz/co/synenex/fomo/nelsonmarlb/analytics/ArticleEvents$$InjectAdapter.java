/*
 * Dagger binding that builds the singleton ArticleEvents with its no-arg constructor and then
 * fills its five injected fields from bindings that attach resolves by key. getDependencies lists
 * those bindings as members-injection needs only, and get and injectMembers read them, so attach
 * must run first.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;

/**
 * A binding for {@link ArticleEvents}'s constructor.
 */
public final class ArticleEvents$$InjectAdapter extends Binding<ArticleEvents> implements MembersInjector<ArticleEvents>, Provider<ArticleEvents> {
  /**
   * Bindings for the tracker, collection events, referral metrics, search events and settings;
   * they are filled by attach and read by injectMembers.
   */
  private Binding<AnalyticsTracker> _tracker;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<SearchEvents> _searchEvents;
  private Binding<SettingsService> _settingsService;
  public ArticleEvents$$InjectAdapter() {
    // The provide key and the members key differ only by the members/ prefix; the true flag
    // requests singleton scope.
    super("nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents", "members/nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents", true, ArticleEvents.class);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // ArticleEvents.class is passed as the requester of every lookup, and keys are fully qualified
    // class names; renaming or moving a dependency class changes its key.
    _tracker = (Binding<AnalyticsTracker>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker", ArticleEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents", ArticleEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics", ArticleEvents.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents", ArticleEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", ArticleEvents.class, getClass().getClassLoader());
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
    // getBindings is left empty because construction needs nothing; all five dependencies are
    // needed only to fill fields.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_settingsService);
  }

  /**
   * {@inheritDoc}
   * 
   * Invoke annotated, no-arg constructor and perform injections.
   */
  @Override
  public ArticleEvents get() {
    // The instance is unusable until injectMembers fills its fields, since every tracking method
    // uses them.
    ArticleEvents result = new ArticleEvents();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   * 
   * Inject fields in a class previously instantiated.
   */
  @Override
  public void injectMembers(ArticleEvents object) {
    // Each get call goes through the dependency's own binding, so a singleton binding such as the
    // tracker's hands out the same instance here.
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._searchEvents = _searchEvents.get();
    object._settingsService = _settingsService.get();
  }
}
