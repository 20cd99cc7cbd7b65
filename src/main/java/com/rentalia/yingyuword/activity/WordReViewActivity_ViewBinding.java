/*
 * Binds the review activity's pager, loading view and empty view into its public fields and routes
 * the close button to onClickBack, then clears them all on unbind; the one-argument constructor
 * searches the activity's decor view.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.view.LoadingView;

public class WordReViewActivity_ViewBinding implements Unbinder {
	private WordReViewActivity target;

	private View closeButton;

	@UiThread
	public WordReViewActivity_ViewBinding(WordReViewActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public WordReViewActivity_ViewBinding(final WordReViewActivity target, View source) {
		this.target = target;

		// Each lookup throws if the id is missing or the view has another type, so the layout and
		// the field types must match.
		target.mContentViewPager = Utils.findRequiredViewAsType(source, R.id.content_viewpager, "field 'mContentViewPager'", ViewPager.class);
		target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.requesting_image, "field 'mLoadingView'", LoadingView.class);
		target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'mEmptyView'", TextView.class);
		closeButton = Utils.findRequiredView(source, R.id.setting_close_button_id, "method 'onClickBack'");
		closeButton.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClickBack();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		// Keeps the target in a local before clearing the field so the activity's fields can still
		// be set to null; a second call finds no target and throws.
		WordReViewActivity target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
			this.target = null;

	target.mContentViewPager = null;
	target.mLoadingView = null;
	target.mEmptyView = null;

		// Removes the listener so the button no longer refers to the activity through it.
		closeButton.setOnClickListener(null);
		closeButton = null;

	}
}
