/*
 * Dagger binding that creates DirectEntitlementParser instances and fills the fields they inherit.
 * attach must run before get or injectMembers, because it looks up the BaseXmlParser members
 * binding that injectMembers delegates to. getDependencies reports that binding so the graph links
 * it before this one is used.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.BaseXmlParser;

/**
 * A binding of {@link nz.co.synenex.fomo.nelsonmarlb.entitlement.DirectEntitlementParser},
 * which Dagger will use to inject instances of that class.
 */
public final class DirectEntitlementParser$$InjectAdapter
		extends Binding<DirectEntitlementParser>
		implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser>
{

	private Binding<BaseXmlParser> supertype;

	public DirectEntitlementParser$$InjectAdapter()
	{
		super(
				"nz.co.synenex.fomo.nelsonmarlb.entitlement.DirectEntitlementParser",
				"members/nz.co.synenex.fomo.nelsonmarlb.entitlement.DirectEntitlementParser",
				true,
				DirectEntitlementParser.class);
	}

	@Override
	public void attach(Linker linker)
	{
		// The members/ key asks for injection into the superclass's fields on an existing object,
		// not for a provider of a new BaseXmlParser.
		supertype = (Binding<BaseXmlParser>)
				linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.utils.BaseXmlParser",
						DirectEntitlementParser.class, getClass().getClassLoader(),
						false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
	                            Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(supertype);
	}

	@Override
	public DirectEntitlementParser get()
	{
		DirectEntitlementParser result = new DirectEntitlementParser();
		// Construction alone leaves the inherited injected fields unset; this fills them before
		// the parser is handed out.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(DirectEntitlementParser object)
	{
		supertype.injectMembers(object);
	}

}
