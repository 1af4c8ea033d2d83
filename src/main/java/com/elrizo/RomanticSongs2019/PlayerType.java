/*
 * The only player type there is; PodcastPreferences always returns STREAM.
 */
package com.elrizo.RomanticSongs2019;

public enum PlayerType {
	STREAM
}
