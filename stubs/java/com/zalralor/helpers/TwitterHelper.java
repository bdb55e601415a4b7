/*
 * Stand-in for the Twitter sign-in, a sign-in service that is not rebuilt here: it only takes the
 * sign-in's activity result and reports whether the sign-in completed.
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.content.Intent;

public class TwitterHelper {

	public static final String TAG = TwitterHelper.class.getName();

	private static boolean signInCompleted;

	public static void proceedTwitterOperation(int requestCode, int resultCode, Intent data) {
		signInCompleted = resultCode == Activity.RESULT_OK;
		L.i(TAG, Strings.build("Twitter sign-in ", signInCompleted ? "completed" : "not completed"));
	}

	public static boolean isSignInCompleted() {
		return signInCompleted;
	}
}
