/*
 * Receives player states and network loss from MediaPlayerHelper; both methods do nothing, so
 * subclasses override only the ones they need.
 */
package com.zalralor.mediaplayer;

import com.zalralor.constants.MediaPlayerStates;

/**
 * Told of MediaPlayerHelper's states on the main thread.
 */
public abstract class MediaPlayerObserverAdapter {

	public void handleStateChanged(MediaPlayerStates playerState) {
	}

	public void handleNetworkStateChanged(boolean networkUp) {
	}
}
