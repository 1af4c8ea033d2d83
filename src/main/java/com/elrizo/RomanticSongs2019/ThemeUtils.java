package com.elrizo.RomanticSongs2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours read from the theme, and the colours derived from them for the player controls.
 */
final class ThemeUtils {
	/** The style an attr of the context's theme points to, or 0. */
	static int resolveThemeRef(Context context, int attr) {
		TypedValue value = new TypedValue();

		return context.getTheme().resolveAttribute(attr, value, false)
				&& (value.type == TypedValue.TYPE_REFERENCE) ? value.data : 0;
	}

	/** The background (colorPrimary) and text colour the theme gives on top of the context's. */
	static int[] getThemeColors(Context context, int themeId) {
		TypedArray a = new ContextThemeWrapper(context, themeId).obtainStyledAttributes(
				new int[] { R.attr.colorPrimary, android.R.attr.textColorPrimary });
		int[] colors = { a.getColor(0, Color.BLACK), a.getColor(1, Color.WHITE) };

		a.recycle();
		return colors;
	}

	/** Black or white, whichever reads better on the first colour. */
	static int getContrastColor(int[] colors) {
		int c = colors[0];

		return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 > 128
				? Color.BLACK : Color.WHITE;
	}

	/** The colour halfway to the first theme colour, for inactive indicators. */
	static int blendColors(int[] colors, int color) {
		int b = colors[0];

		return Color.rgb((Color.red(color) + Color.red(b)) / 2,
				(Color.green(color) + Color.green(b)) / 2,
				(Color.blue(color) + Color.blue(b)) / 2);
	}

	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();

		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
