package com.elrizo.RomanticSongs2019;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: an asset path under the playlist's folder, a local file or a URL.
 */
public class AudioItem implements Parcelable {
	public enum TrackType {
		FILE, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		/** "live" (any case) is a live stream, anything else a file. */
		static TrackType parse(String type) {
			return "live".equalsIgnoreCase(type) ? LIVE : FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType = TrackType.FILE;

	public AudioItem(String url, String title, String description, TrackType trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	/** Trims the url and drops one trailing '/'. */
	static String normalizeUrl(String url) {
		url = url.trim();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/** Same track: normalized urls equal, ignoring case. */
	static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && b != null && a.url != null && b.url != null
				&& normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	/** A path with no scheme that is not absolute names an asset under the playlist's folder. */
	boolean isAsset() {
		return url != null && !url.startsWith("/") && Uri.parse(url).getScheme() == null;
	}

	boolean isRemoteUrl() {
		String u = url == null ? "" : url.toLowerCase(Locale.US);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	boolean isDownloadable() {
		return isRemoteUrl();
	}

	private Object[] fields() {
		return new Object[] { url, title, description, artist, album, year, trackType };
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AudioItem && Arrays.equals(fields(), ((AudioItem) o).fields());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(fields());
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
