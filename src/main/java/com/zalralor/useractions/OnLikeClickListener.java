/*
 * The count request and the like toggle share one url, built from the controller, the guid and the
 * device's ANDROID_ID. This object is the data listener for both, so every reply reaches
 * onDataReady, which passes its first row's count and liked value to the callback.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;

import com.zalralor.app_93314.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.models.DataRow;

/**
 * Reads the item's like count from the content server, and likes or unlikes the item there on a
 * click. Both answer with the count and whether this user likes the item.
 */
public class OnLikeClickListener extends OnDataReadyAdapter implements View.OnClickListener {

	private final String url;
	private final OnUserActionLiked callback;

	public OnLikeClickListener(Activity activity, String guid, String controller, OnUserActionLiked callback) {
		String user = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		this.url = ConfigManager.get().getLikesUrl(controller, guid, user);
		this.callback = callback;
	}

	public void getLikesCount() {
		DataAccess.newInstance().getFreshData(url, AppSections.LIKES, this, null);
	}

	@Override
	public void onClick(View v) {
		// Posts an empty body to the same url; the reply is read the same way as the count
		// request's.
		DataAccess.newInstance().postData(url, "", AppSections.LIKES, this, null);
	}

	@Override
	public void onDataReady(Object model, String type, Object param) {
		// Expects at least one row with a numeric count. parseBoolean gives false for anything but
		// true, in any letter case.
		DataRow likes = ((AbstractDataRowModel) model).getData().get(0);
		callback.onLikedSuccess(Integer.parseInt(likes.getValue(R.string.K_COUNT)),
				Boolean.parseBoolean(likes.getValue(R.string.K_LIKED)));
	}
}
