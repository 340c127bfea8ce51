/*
 * Fills Entitlement's static persistence manager from the Dagger graph. attach looks up the
 * binding, then inject writes it into the static field that Entitlement.getDao needs before its
 * first call.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;

/**
 * A binding of {@link nz.co.synenex.fomo.nelsonmarlb.entitlement.Entitlement},
 * which Dagger will use to inject instances of that class.
 */
public final class Entitlement$$StaticInjection
		extends StaticInjection
{

	private Binding<PersistenceManager> _persistenceManager;

	@Override
	public void attach(Linker linker)
	{
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding
				("nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager",
						Entitlement.class, getClass().getClassLoader());
	}

	@Override
	public void inject()
	{
		// One static field shared by every Entitlement instance.
		Entitlement._persistenceManager = _persistenceManager.get();
	}

}
