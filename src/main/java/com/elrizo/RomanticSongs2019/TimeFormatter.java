package com.elrizo.RomanticSongs2019;

/**
 * Formats milliseconds as m:ss, or h:mm:ss from one hour. Example: 61000 gives "1:01".
 */
final class TimeFormatter {
	static String format(int millis) {
		int secs = Math.max(millis, 0) / 1000;

		if (secs >= 3600)
			return String.format("%d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60);

		return String.format("%d:%02d", secs / 60, secs % 60);
	}
}
