/*
 * Dagger adapter that builds `CollectionViewUtils` and fills its four injected instance fields.
 * The linker calls `attach` first to resolve one binding per dependency, and `getDependencies`
 * then reports them so the graph can be checked. `get` constructs a new instance and passes it to
 * `injectMembers`, which copies one value from each resolved binding into the matching
 * package-private field. Both `get` and `injectMembers` depend on `attach` having run, because the
 * binding fields stay null until then.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;

public final class CollectionViewUtils$$InjectAdapter extends Binding<CollectionViewUtils>
implements MembersInjector<CollectionViewUtils>, Provider<CollectionViewUtils> {
	/**
	 * Resolved bindings for the four injected fields; each is assigned in `attach` and read in
	 * `injectMembers`.
	 */
	private Binding<EntityFactory> _entityFactory;
	private Binding<HttpUtils> _httpUtils;
	private Binding<OperationFactory> _operationFactory;
	private Binding<SettingsService> _settingsService;

	public CollectionViewUtils$$InjectAdapter() {
		// Registers both the provider key and the members key under the class name, and the `true`
		// flag marks the binding as singleton, matching the `@Singleton` annotation on the class.
		super("nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionViewUtils", "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionViewUtils", true, CollectionViewUtils.class);
	}

	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker) {
		// Each dependency is looked up by its fully qualified class name, with
		// `CollectionViewUtils` named as the requester and this adapter's class loader used to
		// find it.
		this._entityFactory = (Binding<EntityFactory>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory", CollectionViewUtils.class, getClass().getClassLoader());
		this._settingsService = (Binding<SettingsService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", CollectionViewUtils.class, getClass().getClassLoader());
		this._operationFactory = (Binding<OperationFactory>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory", CollectionViewUtils.class, getClass().getClassLoader());
		this._httpUtils = (Binding<HttpUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils", CollectionViewUtils.class, getClass().getClassLoader());
	}

	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All four are field (members) dependencies, so nothing goes into `getBindings`.
		injectMembersBindings.add(this._entityFactory);
		injectMembersBindings.add(this._settingsService);
		injectMembersBindings.add(this._operationFactory);
		injectMembersBindings.add(this._httpUtils);
	}

	@Override public CollectionViewUtils get() {
		CollectionViewUtils result = new CollectionViewUtils();
		injectMembers(result);
		return result;
	}

	/**
	 * Writes the fields directly, which works only because this adapter sits in the same package
	 * as the package-private fields.
	 */
	@Override public void injectMembers(CollectionViewUtils object) {
		object._entityFactory = this._entityFactory.get();
		object._settingsService = this._settingsService.get();
		object._operationFactory = this._operationFactory.get();
		object._httpUtils = this._httpUtils.get();
	}
}
