/*
 * Dagger static injector that sets the static `ArticleViewUtils` field of `CollectionViewUtils`.
 * `attach` must resolve the binding before `inject` copies its value into the static field, which
 * every instance then shares.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionViewUtils$$StaticInjection extends StaticInjection {
	private Binding<ArticleViewUtils> _articleViewUtils;

	@Override public void attach(Linker linker) {
		this._articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils", CollectionViewUtils.class, getClass().getClassLoader());
	}

	@Override public void inject() {
		// Until this runs the static field is null, so sideload directory scanning in
		// `CollectionViewUtils` cannot work before static injection.
		CollectionViewUtils._articleViewUtils = this._articleViewUtils.get();
	}
}
