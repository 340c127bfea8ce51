/*
 * Lets Dagger fill the fields of a FilteredCollection instance that already exists. attach looks
 * up one binding for DatabaseUtils and one for the members of the Collection supertype, and
 * getDependencies reports both as member-injection dependencies. injectMembers then sets
 * _databaseUtils and hands the same object to the supertype binding so that inherited fields are
 * filled as well. attach must run before injectMembers, because both binding fields start out
 * null.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;

public final class FilteredCollection$$InjectAdapter extends Binding<FilteredCollection> implements MembersInjector<FilteredCollection> {
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<Collection> supertype;

    public FilteredCollection$$InjectAdapter() {
        // The first argument is null and the key starts with members/, so this binding only
        // injects fields into a given instance and never constructs one; false means it is not a
        // singleton.
        super(null, "members/nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection", false, FilteredCollection.class);
    }

    @Override
    public void attach(Linker linker) {
        _databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils", FilteredCollection.class, getClass().getClassLoader());
        supertype = (Binding<Collection>)linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.model.Collection",
                FilteredCollection.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FilteredCollection fc) {
        fc._databaseUtils = _databaseUtils.get();
        supertype.injectMembers(fc);
    }
}
