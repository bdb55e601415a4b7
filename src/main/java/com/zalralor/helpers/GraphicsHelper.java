/*
 * Bitmap helpers: one scales a drawable resource to a height, and the other blurs by drawing the
 * source into a fresh ARGB_8888 bitmap, then running a horizontal and then a vertical boxBlur pass
 * over its pixels.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

public class GraphicsHelper {

	/**
	 * The drawable scaled to the given height, keeping its aspect ratio.
	 */
	public static Bitmap getScaledBitmap(int drawableId, int height) {
		Bitmap source = BitmapFactory.decodeResource(App.get().getResources(), drawableId);
		// Multiplies before dividing, in integers: a 300x200 source at height 100 gives
		// 300*100/200 = 150. Both max calls keep a zero height from dividing by zero and keep the
		// width at least 1.
		int width = Math.max(1, source.getWidth() * height / Math.max(1, source.getHeight()));
		return Bitmap.createScaledBitmap(source, width, height, true);
	}

	/**
	 * A width x height picture with the source drawn at x, y over that size, box blurred by radius.
	 */
	public static Bitmap blur(Context context, Bitmap source, int radius, int width, int height, int x, int y) {
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(source, null, new Rect(x, y, x + width, y + height), null);
		int[] pixels = new int[width * height];
		out.getPixels(pixels, 0, width, 0, 0, width, height);
		boxBlur(pixels, width, height, radius, 1, width);
		boxBlur(pixels, height, width, radius, width, 1);
		out.setPixels(pixels, 0, width, 0, 0, width, height);
		return out;
	}

	/**
	 * Averages each pixel with its neighbours within radius along one direction: step is the
	 * distance between neighbours, line the distance between the lines of that direction.
	 */
	private static void boxBlur(int[] pixels, int length, int lines, int radius, int step, int line) {
		// Holds one line's original values, because the line is overwritten in place while later
		// positions still need them.
		int[] copy = new int[length];
		for (int l = 0; l < lines; l++) {
			int start = l * line;
			for (int i = 0; i < length; i++) {
				copy[i] = pixels[start + i * step];
			}
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the line's ends, and n counts only the pixels inside
				// it: at radius 1 a red row 0, 30, 60 becomes 15, 30, 45.
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++, n++) {
					int c = copy[k];
					a += c >>> 24;
					r += (c >> 16) & 0xFF;
					g += (c >> 8) & 0xFF;
					b += c & 0xFF;
				}
				pixels[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
			}
		}
	}
}
