package com.zalralor.framework;

/**
 * What a presenter shows its results on.
 */
public interface BaseMvpView {
}
