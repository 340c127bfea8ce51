/*
 * Supplies Dagger with ready PagedChunk instances and fills the instance fields of existing ones.
 * The constructor registers the keys under which PagedChunk is looked up. attach asks the Linker
 * for one binding per injected field. getDependencies reports those eight bindings as
 * member-injection needs. get builds a chunk with the no-argument constructor and then runs
 * injectMembers, which copies a value from each binding into the matching field, so attach must
 * have run before either of them.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExceptionUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * Acts as the Binding, MembersInjector and Provider for PagedChunk, so one object can create
 * chunks and inject into chunks built elsewhere.
 */
public final class PagedChunk$$InjectAdapter extends Binding<PagedChunk> implements MembersInjector<PagedChunk>, Provider<PagedChunk>
{
    /**
     * Each field holds the resolved binding for the PagedChunk field of the same name; all eight
     * stay null until attach runs.
     */
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<EntitlementHelper> _entitlementHelper;
    private Binding<EntitlementService> _entitlementService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<ExceptionUtils> _exceptionUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<SettingsService> _settingsService;

    public PagedChunk$$InjectAdapter()
    {
        // The two keys let the type be found both as a provided instance and for member injection.
        // The false flag marks it as not a singleton, so each get() builds a new chunk.
        super("nz.co.synenex.fomo.nelsonmarlb.model.PagedChunk", "members/nz.co.synenex.fomo.nelsonmarlb.model.PagedChunk", false, PagedChunk.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        // Every binding is requested with PagedChunk as the requiring class and this adapter's
        // class loader, so resolution failures are reported against PagedChunk.
        _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.ExceptionUtils", PagedChunk.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory", PagedChunk.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", PagedChunk.class, getClass().getClassLoader());
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser", PagedChunk.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", PagedChunk.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils", PagedChunk.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", PagedChunk.class, getClass().getClassLoader());
        _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper", PagedChunk.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All bindings go into the member-injection set and none into getBindings, because the
        // constructor that get() uses takes no arguments.
        injectMembersBindings.add(_exceptionUtils);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_entitlementHelper);
    }

    @Override
    public PagedChunk get()
    {
        // The no-argument constructor marks the chunk as already persisted, which fits chunks that
        // come back from the database.
        PagedChunk result = new PagedChunk();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PagedChunk object)
    {
        // The assignments write package-private fields directly, so this class has to stay in the
        // same package as PagedChunk.
        object._exceptionUtils = _exceptionUtils.get();
        object._entityFactory = _entityFactory.get();
        object._settingsService = _settingsService.get();
        object._entityParser = _entityParser.get();
        object._executor = _executor.get();
        object._databaseUtils = _databaseUtils.get();
        object._entitlementService = _entitlementService.get();
        object._entitlementHelper = _entitlementHelper.get();
    }
}
