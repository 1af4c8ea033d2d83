package com.elrizo.RomanticSongs2019;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches a live stream's status from its Shoutcast server's /7.html page, whose text is
 * "currentListeners,streamStatus,peak,max,unique,bitrate,songTitle"; the station name comes from
 * the server's icy-name header. TrackMetadata.empty() when the server does not answer sensibly.
 */
public class MetadataFetchTask extends AsyncLoader {
	public MetadataFetchTask(OnAsyncLoadListener listener) {
		super(listener);
	}

	@Override
	protected Object load(Object source) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL((String) source),
					"/7.html").openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);

			try (InputStream in = connection.getInputStream()) {
				String name = connection.getHeaderField("icy-name");
				TrackMetadata metadata = parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next());

				metadata.stationName = name != null ? name : "";
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return TrackMetadata.empty();
		}
	}

	/** Throws NumberFormatException or IndexOutOfBoundsException on a bad body. */
	private static TrackMetadata parse(String body) {
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",");
		TrackMetadata metadata = new TrackMetadata();

		metadata.currentListeners = Integer.parseInt(fields[0].trim());
		metadata.online = Integer.parseInt(fields[1].trim());
		metadata.peakListeners = Integer.parseInt(fields[2].trim());
		metadata.maxListeners = Integer.parseInt(fields[3].trim());
		metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
		metadata.bitrate = Integer.parseInt(fields[5].trim());
		return metadata;
	}
}
