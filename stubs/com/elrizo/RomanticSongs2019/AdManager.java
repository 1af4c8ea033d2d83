package com.elrizo.RomanticSongs2019;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
 */
final class AdManager {
	static void loadBanner(Activity activity, LinearLayout adLayout) {
	}

	static void resume() {
	}
}
