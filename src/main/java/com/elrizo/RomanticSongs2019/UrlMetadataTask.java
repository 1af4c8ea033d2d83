/*
 * Same reading as TrackInfoLoader, but the source is a URL string, passed with no extra request
 * headers.
 */
package com.elrizo.RomanticSongs2019;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * TrackInfoLoader for a URL track.
 */
public class UrlMetadataTask extends TrackInfoLoader {
	public UrlMetadataTask(OnAsyncLoadListener listener) {
		super(listener);
	}

	@Override
	void open(MediaMetadataRetriever retriever, Object source) {
		retriever.setDataSource((String) source, new HashMap<String, String>());
	}
}
