/*
 * Lets Dagger build and fill OperationFactory objects. The linker first calls attach, which looks
 * up one binding for each injected field by its type key. getDependencies then reports those same
 * bindings as member dependencies, so the graph can check and link them. After linking, get builds
 * a factory with the no-argument constructor and passes it to injectMembers. injectMembers copies
 * each binding's current value into the matching package-private field. If get or injectMembers
 * runs before attach, the binding fields are still null.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ArticleXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.DynamicContentManifestXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.FolioXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonReader;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.StreamFactory;

/**
 * A binding for {@code OperationFactory}.
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements Provider<OperationFactory>, MembersInjector<OperationFactory> {
  /**
   * Resolved bindings, one for each injected field of OperationFactory. Each stays null until
   * attach assigns it. getDependencies and injectMembers read them.
   */
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<DpsDownloadManager> _downloadManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<ArticleXmlReader> _articleXmlReader;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<DynamicContentManifestXmlReader> _manifestXmlReader;
  private Binding<ManifestJsonReader> _manifestJsonReader;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<SearchEvents> _searchEvents;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public OperationFactory$$InjectAdapter() {
    // The first key is used for provision and the "members/" key for member injection. The true
    // flag marks the binding as a singleton, which fits the Singleton annotation on
    // OperationFactory. The class is recorded as what the binding serves.
    super("nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory", "members/nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory", true, OperationFactory.class);
  }
  /**
   * Each request is keyed by a fully qualified type name and names OperationFactory as the class
   * that needs it. The class loader of this binding is used to resolve the key.
   */
  @Override public void attach(Linker linker) {
    // The factory asks for ObjectGraph itself, so it receives the graph it uses to inject every
    // operation it creates.
    _applicationGraph  = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class, getClass().getClassLoader());
    _downloadManager  = (Binding<DpsDownloadManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadManager", OperationFactory.class, getClass().getClassLoader());
    _threadUtils  = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", OperationFactory.class, getClass().getClassLoader());
    _fileUtils  = (Binding<FileUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", OperationFactory.class, getClass().getClassLoader());
    _deviceUtils  = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", OperationFactory.class, getClass().getClassLoader());
    _streamFactory  = (Binding<StreamFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.factories.StreamFactory", OperationFactory.class, getClass().getClassLoader());
    _articleXmlReader  = (Binding<ArticleXmlReader>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ArticleXmlReader", OperationFactory.class, getClass().getClassLoader());
    _folioXmlReader  = (Binding<FolioXmlReader>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.FolioXmlReader", OperationFactory.class, getClass().getClassLoader());
    _manifestXmlReader  = (Binding<DynamicContentManifestXmlReader>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.DynamicContentManifestXmlReader", OperationFactory.class, getClass().getClassLoader());
    _manifestJsonReader  = (Binding<ManifestJsonReader>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonReader", OperationFactory.class, getClass().getClassLoader());
    _executor  = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", OperationFactory.class, getClass().getClassLoader());
    _settingsService  = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", OperationFactory.class, getClass().getClassLoader());
    _databaseUtils  = (Binding<DatabaseUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils", OperationFactory.class, getClass().getClassLoader());
    _articleViewUtils  = (Binding<ArticleViewUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils", OperationFactory.class, getClass().getClassLoader());
    _signalFactory  = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", OperationFactory.class, getClass().getClassLoader());
    _searchEvents  = (Binding<SearchEvents>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents", OperationFactory.class, getClass().getClassLoader());
    _collectionEvents  = (Binding<CollectionEvents>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents", OperationFactory.class, getClass().getClassLoader());
    _sharedResourceUtils  = (Binding<SharedResourceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils", OperationFactory.class, getClass().getClassLoader());
  }
  /**
   * Every dependency goes into injectMembersBindings and none into getBindings. The constructor
   * takes no arguments, so all values arrive through field injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_articleXmlReader);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_manifestXmlReader);
    injectMembersBindings.add(_manifestJsonReader);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_sharedResourceUtils);
  }
  /**
   * Builds the factory and fills its fields before returning it. The factory cannot create
   * operations before injectMembers has set _applicationGraph, because every create method calls
   * it.
   */
  @Override public OperationFactory get() {
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }
  /**
   * Assigns each field from its binding's get. Depending on how that type is bound in the graph,
   * the value may be a shared instance or a new one. No assignment here depends on an earlier one,
   * so their order carries no meaning.
   */
  @Override public void injectMembers(OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
    object._downloadManager = _downloadManager.get();
    object._threadUtils = _threadUtils.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._streamFactory = _streamFactory.get();
    object._articleXmlReader = _articleXmlReader.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._manifestXmlReader = _manifestXmlReader.get();
    object._manifestJsonReader = _manifestJsonReader.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._databaseUtils = _databaseUtils.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._signalFactory = _signalFactory.get();
    object._searchEvents = _searchEvents.get();
    object._collectionEvents = _collectionEvents.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
