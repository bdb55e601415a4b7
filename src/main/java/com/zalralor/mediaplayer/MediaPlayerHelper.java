/*
 * Drives one shared android MediaPlayer over a playlist of rows. playPlaylist stores a copy of the
 * rows and the start position, starts the notification service and calls playCurrentItem. That
 * method swaps in a fresh player and prepares it asynchronously, and the prepared callback starts
 * playback. The controls act only while the static prepared flag is set, and every change goes to
 * the registered observers through notifyState.
 */
package com.zalralor.mediaplayer;

import android.content.Intent;
import android.media.MediaPlayer;

import com.zalralor.app_93314.R;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one player, streaming the audio url of each playlist row. Its state is static, so
 * every instance drives the same player. Observers are told each state on the main thread, where
 * the player is used and answers.
 */
public class MediaPlayerHelper {

	public static final String TAG = MediaPlayerHelper.class.getName();
	private static final int REWIND_STEP_MS = 10 * 1000;

	private static final List<MediaPlayerObserverAdapter> observers = new ArrayList<>();
	private static List<DataRow> playlist = new ArrayList<>();
	private static int position;
	private static MediaPlayer player;
	/**
	 * Set only by the prepared callback and cleared whenever a new item loads or loading fails, so
	 * the controls never reach a player that is still preparing.
	 */
	private static boolean prepared;

	/**
	 * Plays the rows from the given position, with MediaPlayerNotificationService showing them.
	 */
	public void playPlaylist(List<DataRow> rows, int startPosition) {
		playlist = new ArrayList<>(rows);
		position = startPosition;
		App.get().startService(new Intent(App.get(), MediaPlayerNotificationService.class));
		playCurrentItem();
	}

	public void registerObserver(MediaPlayerObserverAdapter observer) {
		observers.add(observer);
	}

	public void unRegisterObserver(MediaPlayerObserverAdapter observer) {
		observers.remove(observer);
	}

	public boolean isPlaying() {
		// Short-circuits before touching player, which stays null until the first item loads.
		return prepared && player.isPlaying();
	}

	public void togglePlay() {
		if (!prepared) {
			return;
		}
		if (player.isPlaying()) {
			player.pause();
			notifyState(MediaPlayerStates.PAUSED);
		} else {
			player.start();
			notifyState(MediaPlayerStates.PLAYING);
		}
	}

	public void pause() {
		if (isPlaying()) {
			player.pause();
			notifyState(MediaPlayerStates.PAUSED);
		}
	}

	/**
	 * After the last item the playlist starts again.
	 */
	public void playNextItem() {
		if (!playlist.isEmpty()) {
			// Wraps around: with 3 rows, position 2 moves to 0.
			position = (position + 1) % playlist.size();
			playCurrentItem();
		}
	}

	public void rewindPlus() {
		if (prepared) {
			// Clamped to the track's end: 55 s into a 60 s track seeks to 60 s, not 65 s.
			player.seekTo(Math.min(player.getCurrentPosition() + REWIND_STEP_MS, player.getDuration()));
			notifyState(MediaPlayerStates.REWIND_PLUS);
		}
	}

	public void rewindMinus() {
		if (prepared) {
			// Clamped at the start: 4 s in goes back to 0.
			player.seekTo(Math.max(player.getCurrentPosition() - REWIND_STEP_MS, 0));
			notifyState(MediaPlayerStates.REWIND_MINUS);
		}
	}

	/**
	 * Null when there is no playlist.
	 */
	public DataRow getCurrentPlayingItem() {
		return position < playlist.size() ? playlist.get(position) : null;
	}

	public int getPlaylistCount() {
		return playlist.size();
	}

	private void playCurrentItem() {
		if (player != null) {
			// The previous player is released before a new one is built, so only one player holds
			// playback resources.
			player.release();
		}
		prepared = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				mp.start();
				notifyState(MediaPlayerStates.PLAYING);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				notifyState(MediaPlayerStates.COMPLETED);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				failed();
				return true;
			}
		});
		// LOADING goes out before setDataSource, so observers see it even when the item fails at
		// once.
		notifyState(MediaPlayerStates.LOADING);
		try {
			// A start position outside the playlist also lands in the catch, through either null
			// from getCurrentPlayingItem or an index error, and then calls failed().
			player.setDataSource(getCurrentPlayingItem().getValue(R.string.K_AUDIO));
			player.prepareAsync();
		} catch (Exception e) {
			L.e(TAG, "Can't play the track", e);
			failed();
		}
	}

	/**
	 * With the network down the observers hear of it; otherwise the player is idle.
	 */
	private void failed() {
		prepared = false;
		if (Utils.isNetworkUp()) {
			notifyState(MediaPlayerStates.IDLE);
		} else {
			// Iterates over a copy, as notifyState does, so an observer may unregister while it is
			// being told.
			for (MediaPlayerObserverAdapter observer : new ArrayList<>(observers)) {
				observer.handleNetworkStateChanged(false);
			}
		}
	}

	private void notifyState(MediaPlayerStates state) {
		for (MediaPlayerObserverAdapter observer : new ArrayList<>(observers)) {
			observer.handleStateChanged(state);
		}
	}
}
