/*
 * Builds action buttons with their click listeners and lays them out side by side.
 */
package com.zalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of action buttons of equal width.
 */
public class ActionPanel extends LinearLayout {

	public ActionPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionButton createDefaultActionButton(ActionButton.Type type, View.OnClickListener listener) {
		ActionButton button = new ActionButton(getContext(), type);
		button.setOnClickListener(listener);
		return button;
	}

	public void setUpActionButtons(ActionButton... buttons) {
		// Earlier buttons are dropped, so calling this again replaces the whole row.
		removeAllViews();
		for (ActionButton button : buttons) {
			// Zero width with weight 1 shares the width evenly: four buttons take a quarter each.
			addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
	}
}
