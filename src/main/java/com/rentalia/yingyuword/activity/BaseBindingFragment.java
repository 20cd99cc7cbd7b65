package com.rentalia.yingyuword.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import com.trello.rxlifecycle2.components.support.RxFragment;

/**
 * Base for fragments that inflate getLayoutId, bind views, and dispose added subscriptions when
 * the view is destroyed.
 */
public abstract class BaseBindingFragment extends RxFragment {
    private Unbinder unbinder;
    private CompositeDisposable disposables;

    public abstract int getLayoutId();
    public abstract void initViews(@Nullable Bundle savedInstanceState);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        View rootView = null;
        // A layout id of 0 or less inflates nothing, binds nothing, skips initViews and returns a
        // null view.
        if (layoutId > 0) {
            rootView = inflater.inflate(layoutId, container, false);
            unbinder = ButterKnife.bind(this, rootView);
            // Created per view, before initViews, so subscriptions added for one view are disposed
            // with that view.
            disposables = new CompositeDisposable();
            initViews(savedInstanceState);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }

        // No container is created when no view was inflated
        if (disposables != null) {
            disposables.dispose();
        }
    }

    protected void addDisposable(Disposable disposable) {
        // Must be called only once the view is inflated; with no view, disposables is null.
        disposables.add(disposable);
    }
}
