/*
 * Dagger members injector for ScrollView2D; the null provide key means it only fills fields and
 * never constructs the view. attach looks up bindings for ThreadUtils, DpsGestureDetector and
 * ScrollerFactory. getDependencies reports them as member dependencies, and injectMembers assigns
 * them to the view's fields.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureDetector;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ScrollerFactory;

/**
 * A binding for members of classes that extend ScrollView2D.
 */
public final class ScrollView2D$$InjectAdapter extends Binding<ScrollView2D> implements MembersInjector<ScrollView2D> {
    private Binding<ThreadUtils> _threadUtils;
    private Binding<DpsGestureDetector> _gestureDetector;
    private Binding<ScrollerFactory> _scrollerFactory;

    public ScrollView2D$$InjectAdapter() {
        // No provide key and not a singleton; instances are created elsewhere and handed in for
        // injection.
        super(null, "members/nz.co.synenex.fomo.nelsonmarlb.content.ScrollView2D", false, ScrollView2D.class);
    }

    /**
     * Links members injections in {@code ScrollView2D} to their bindings.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // No members/ binding for a parent class is requested, so only ScrollView2D's own three
        // fields are injected.
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", ScrollView2D.class, getClass().getClassLoader());
        _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureDetector", ScrollView2D.class, getClass().getClassLoader());
        _scrollerFactory = (Binding<ScrollerFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.factories.ScrollerFactory", ScrollView2D.class, getClass().getClassLoader());
    }

    /**
     * Contributes the bindings needed to inject the members.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_gestureDetector);
        injectMembersBindings.add(_scrollerFactory);
    }

    /**
     * Injects pending bindings into member fields annotated with @Inject.
     */
    @Override
    public void injectMembers(ScrollView2D object) {
        // Requires attach to have run; each assignment reads the binding's current value through
        // get().
        object._threadUtils = _threadUtils.get();
        object._gestureDetector = _gestureDetector.get();
        object._scrollerFactory = _scrollerFactory.get();
    }

}
