package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding of {@link nz.co.synenex.fomo.nelsonmarlb.entitlement.Entitlement},
 * which Dagger will use to inject instances of that class.
 */
public final class Entitlement$$InjectAdapter
		extends Binding<Entitlement>
		implements Provider<Entitlement>
{

	public Entitlement$$InjectAdapter()
	{
		// false means this is not a singleton. No member injection is done because Entitlement has
		// only a static injected field.
		super(
				"nz.co.synenex.fomo.nelsonmarlb.entitlement.Entitlement",
				"members/nz.co.synenex.fomo.nelsonmarlb.entitlement.Entitlement",
				false,
				Entitlement.class);
	}

	@Override
	public Entitlement get()
	{
		Entitlement result = new Entitlement();
		return result;
	}

}
