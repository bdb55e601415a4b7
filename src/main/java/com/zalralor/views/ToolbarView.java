/*
 * A Toolbar with setters for its background and for tinting its navigation and overflow icons.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * The detail screens' toolbar; its layout holds the title view R.id.toolbar_title.
 */
public class ToolbarView extends Toolbar {

	public ToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBg(Drawable background) {
		setBackground(background);
	}

	public void setIconsColor(int color) {
		Drawable[] icons = {getNavigationIcon(), getOverflowIcon()};
		for (Drawable icon : icons) {
			if (icon != null) {
				// mutate keeps the tint off other drawables that share this icon's state, and
				// SRC_ATOP colours only the icon's opaque pixels.
				icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}
}
