/*
 * Both callbacks are empty, so a subclass overrides only the ones it needs. An error is dropped
 * silently unless onDataError is overridden.
 */
package com.zalralor.events;

/**
 * Receives the answers of DataAccess on the main thread.
 */
public abstract class OnDataReadyAdapter {

	public void onDataReady(Object model, String type, Object param) {
	}

	public void onDataError(Exception e, String type, Object param) {
	}
}
