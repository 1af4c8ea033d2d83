/*
 * Always reports STREAM as the player type, whatever the context holds.
 */
package com.elrizo.RomanticSongs2019;

import android.content.Context;

final class PodcastPreferences {
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
