/*
 * Dagger 1 binding that creates the singleton ModelObjectCache with its no-argument constructor
 * and then injects its members. attach must run first to resolve the ObjectGraph binding and the
 * supertype members binding. Both are member dependencies only, so getDependencies puts nothing in
 * the get set. injectMembers stores the graph on the cache, which the cache uses later to inject
 * objects it receives.
 */
package nz.co.synenex.fomo.nelsonmarlb.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of {@link ModelObjectCache}'s constructor, its members
 * and super type's members.
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache>
		implements Provider<ModelObjectCache>, MembersInjector<ModelObjectCache> {
	private Binding<ObjectGraph> applicationGraph;
	private Binding<ReferenceObjectCache> superBinding;

	public ModelObjectCache$$InjectAdapter() {
		super(
				"nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache",
				"members/nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache",
				true,
				ModelObjectCache.class);
	}

	@Override
	public void attach(Linker linker) {
		applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class, getClass().getClassLoader());
		// With false and true, the library supertype ReferenceObjectCache may have no injectable
		// members without causing a linking error.
		superBinding = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(applicationGraph);
		injectMembersBindings.add(superBinding);
	}

	@Override
	public ModelObjectCache get() {
		ModelObjectCache result = new ModelObjectCache();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ModelObjectCache object) {
		// The cache keeps this graph so its put method can inject newly cached Persistent objects.
		// If the field is not set, that step fails.
		object.applicationGraph = applicationGraph.get();
		superBinding.injectMembers(object);
	}

}
