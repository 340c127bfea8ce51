package nz.co.synenex.fomo.nelsonmarlb.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache {

	@Inject
	ObjectGraph applicationGraph;

    @Inject
	public ModelObjectCache() {
		// True selects weak references, so entries can be collected once nothing else holds them.
		super(true);
	}

	// Caches the object and, for newly cached persistent objects, injects dependencies and runs post-construction
	@Override
	public <T, ID> void put(Class<T> clazz, ID id, T data) {
		T obj = get(clazz, id);
		// This is an identity check: putting the same instance again skips injection and
		// postConstruct while it is still cached.
		if (obj != data) {
			super.put(clazz, id, data);
			if (data instanceof Persistent) {
				if (((Persistent) data).shouldPostConstruct()) {
					applicationGraph.inject(data);
					((Persistent) data).postConstruct();
				}
			}
		}
	}

	// Caches the object without injection or post-construction
	public <T,ID> void silentPut(Class<T> clazz, ID id, T data ) {
		T obj = get(clazz, id);
		if (obj != data) {
			super.put(clazz, id, data);
		}
	}
}
