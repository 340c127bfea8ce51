/*
 * Builds and fills in the app's single ORMLite database helper for the Dagger 1 object graph.
 * attach must run first: it resolves bindings for the Context, the UpgradeHelper and the library
 * supertype's members, and these fields stay null until then. get passes the resolved Context to
 * the constructor and then calls injectMembers. injectMembers sets the _upgradeHelper field and
 * then lets the supertype binding inject its own members.
 */
package nz.co.synenex.fomo.nelsonmarlb.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of {@link ApplicationOpenHelper}'s constructor, its members
 * and super type's members.
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper>
		implements Provider<ApplicationOpenHelper>, MembersInjector<ApplicationOpenHelper> {
	private Binding<Context> contextBinding;
	private Binding<UpgradeHelper> upgradeHelperBinding;
	private Binding<OrmLiteSqliteOpenHelper> superBinding;

	public ApplicationOpenHelper$$InjectAdapter() {
		// The third argument true marks this binding as a singleton, matching the @Singleton
		// annotation on the class.
		super(
				"nz.co.synenex.fomo.nelsonmarlb.persistence.ApplicationOpenHelper",
				"members/nz.co.synenex.fomo.nelsonmarlb.persistence.ApplicationOpenHelper",
				true,
				ApplicationOpenHelper.class);
	}

	@Override
	public void attach(Linker linker) {
		contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class, getClass().getClassLoader());
		upgradeHelperBinding = (Binding<UpgradeHelper>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.persistence.UpgradeHelper", ApplicationOpenHelper.class, getClass().getClassLoader());
		// Passing false and true means the supertype does not need injectable members and is
		// treated as library code, so linking does not fail for it.
		superBinding = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// The Context is needed to construct the object, so it goes into the get set; the other
		// two are only used after construction, so they go into the members set.
		getBindings.add(contextBinding);
		injectMembersBindings.add(upgradeHelperBinding);
		injectMembersBindings.add(superBinding);
	}

	@Override
	public ApplicationOpenHelper get() {
		ApplicationOpenHelper result = new ApplicationOpenHelper(contextBinding.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ApplicationOpenHelper object) {
		// The field is set after construction, so anything the constructor does cannot use the
		// upgrade helper.
		object._upgradeHelper = upgradeHelperBinding.get();
		superBinding.injectMembers(object);
	}

}
