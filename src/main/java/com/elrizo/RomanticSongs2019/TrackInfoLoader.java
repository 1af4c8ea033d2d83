/*
 * load lets open set the retriever's data source, which subclasses may replace, then reads four
 * metadata keys. The retriever is released whether reading succeeds or fails.
 */
package com.elrizo.RomanticSongs2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's title, artist, album and year (null where missing) from its
 * AssetFileDescriptor; null when the track cannot be read.
 */
public class TrackInfoLoader extends AsyncLoader {
	public TrackInfoLoader(OnAsyncLoadListener listener) {
		super(listener);
	}

	@Override
	protected Object load(Object source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			open(retriever, source);
			// Positions 0 to 3 hold title, artist, album and year.
			return new String[] { retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			try {
				// Runs after both return paths; the IOException release declares is ignored.
				retriever.release();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The source must be an AssetFileDescriptor; any other type throws ClassCastException, which
	 * load turns into null.
	 */
	void open(MediaMetadataRetriever retriever, Object source) throws IOException {
		AssetFileDescriptor fd = (AssetFileDescriptor) source;

		retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
	}
}
