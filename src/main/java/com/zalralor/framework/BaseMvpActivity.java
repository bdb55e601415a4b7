/*
 * Creates the presenter in onCreate and attaches this activity as its view, then detaches it in
 * onDestroy. Subclasses can use presenter from super.onCreate onward.
 */
package com.zalralor.framework;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Creates its presenter and attaches itself to it as the view.
 */
public abstract class BaseMvpActivity<V extends BaseMvpView, P extends BaseMvpPresenter<V>>
		extends AppCompatActivity implements BaseMvpView {

	protected P presenter;

	protected abstract P createPresenter();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter = createPresenter();
		// An unchecked cast: a subclass must implement V itself, or the presenter holds a view of
		// the wrong type.
		presenter.attachView((V) this);
	}

	@Override
	protected void onDestroy() {
		// Detached before super.onDestroy, so a reply arriving later finds getView() null and is
		// not shown.
		presenter.detachView();
		super.onDestroy();
	}
}
