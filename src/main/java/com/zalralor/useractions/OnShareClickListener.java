/*
 * Opens the system chooser with a plain-text send intent that carries the share url ConfigManager
 * gives for the share type and guid.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalralor.config.ConfigManager;
import com.zalralor.ga.GAScreen;
import com.zalralor.ga.GATrackingHelper;

/**
 * Shares the item's share url through the system chooser.
 */
public class OnShareClickListener implements View.OnClickListener {

	private final Activity activity;
	private final String guid;
	private final String shareType;
	private final GAScreen screen;

	public OnShareClickListener(Activity activity, String guid, String shareType, GAScreen screen) {
		this.activity = activity;
		this.guid = guid;
		this.shareType = shareType;
		this.screen = screen;
	}

	@Override
	public void onClick(View v) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, ConfigManager.get().getShareUrl(shareType, guid));
		// A null title lets the chooser use its default.
		activity.startActivity(Intent.createChooser(send, null));
		// The share is tracked as soon as the chooser opens, whether or not a target is then
		// picked.
		GATrackingHelper.trackShare(screen, shareType);
	}
}
