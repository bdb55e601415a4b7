/*
 * Holds one attached view. Code that finishes after detachView must check getView() for null, as
 * MusicDetailPresenter does.
 */
package com.zalralor.framework;

public class BaseMvpPresenter<V extends BaseMvpView> {

	private V view;

	public void attachView(V view) {
		this.view = view;
	}

	public void detachView() {
		view = null;
	}

	/**
	 * Null once the view is detached.
	 */
	public V getView() {
		return view;
	}
}
