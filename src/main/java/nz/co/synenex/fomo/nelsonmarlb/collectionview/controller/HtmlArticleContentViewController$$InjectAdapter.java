/*
 * Fills the injected fields of HtmlArticleContentViewController for Dagger's object graph. attach
 * asks the linker for the ContentFactory, ArticleViewUtils and parent-class member bindings,
 * getDependencies reports them, and injectMembers copies their values into the target object.
 * attach must run before injectMembers, because the three binding fields stay null until then.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.content.ContentFactory;

public final class HtmlArticleContentViewController$$InjectAdapter extends Binding<HtmlArticleContentViewController>
			implements MembersInjector<HtmlArticleContentViewController> {
		private Binding<ArticleViewUtils> _articleViewUtils;
		private Binding<ContentFactory> _contentFactory;
		private Binding<AbstractArticleContentViewController> supertype;

		public HtmlArticleContentViewController$$InjectAdapter() {
			// The binding is keyed only by the members-prefixed class name with no provide key, so
			// it serves member injection rather than constructing instances.
			super(null, "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.HtmlArticleContentViewController", false, HtmlArticleContentViewController.class);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void attach(Linker linker) {
			_contentFactory = (Binding<ContentFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.content.ContentFactory", HtmlArticleContentViewController.class, getClass().getClassLoader());
			_articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils", HtmlArticleContentViewController.class, getClass().getClassLoader());
			// The parent class is requested by its members key, so the fields that
			// AbstractArticleContentViewController declares for injection are resolved as well.
			supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.AbstractArticleContentViewController", HtmlArticleContentViewController.class, getClass().getClassLoader(), false, true);
		}

		@Override
		public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
			injectMembersBindings.add(_contentFactory);
			injectMembersBindings.add(_articleViewUtils);
			injectMembersBindings.add(supertype);

		}

		@Override
		public void injectMembers(HtmlArticleContentViewController object) {
			object._contentFactory = _contentFactory.get();
			object._articleViewUtils = _articleViewUtils.get();
			// The parent's members are injected after this class's own two fields.
			supertype.injectMembers(object);
		}

	}
