/*
 * A horizontal layout that holds a label with the type's name and a counter hidden by default; the
 * content description is also the type's name.
 */
package com.zalralor.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralor.app_93314.R;

/**
 * A button of the action panel: the word for its type and a counter. Its background tells the
 * selected state apart.
 */
public class ActionButton extends LinearLayout {

	public enum Type {
		SHARE, FAVORITE, LIKE, COMMENT
	}

	private final TextView counter;

	public ActionButton(Context context, Type type) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.action_button_bg);
		setContentDescription(type.name());
		TextView label = new TextView(context);
		label.setText(type.name());
		addView(label);
		counter = new TextView(context);
		// This padding, in pixels, sets the counter off from the label.
		counter.setPadding(8, 0, 0, 0);
		counter.setVisibility(View.GONE);
		addView(counter);
	}

	/**
	 * Setting a value does not show the counter; only setCounterVisible does.
	 */
	public void setCounterValue(String value) {
		counter.setText(value);
	}

	public void setCounterVisible(boolean visible) {
		counter.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
