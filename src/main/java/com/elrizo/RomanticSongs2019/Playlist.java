package com.elrizo.RomanticSongs2019;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A list of tracks in play order with its cursor and modes; built by PlaylistBuilder (which
 * expands .m3u/.pls entries) and saved and read back by PlaylistLoader.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum AdvanceReason { MANUAL, TRACK_END }
	public enum PlaylistSource { AUTOMATIC, USER }

	public String id;
	public String name;
	public String folder;
	public String ownerClassName;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public int currentIndex = -1;
	public int position;
	public PlaylistBuilder.ExpanderState expanderState;
	/** List order: the rows, and the index that the screen and the service use. */
	public List<AudioItem> items = new ArrayList<>();
	/** The shuffled play order of the same tracks, null until shuffled. */
	public List<AudioItem> originalItems;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	Playlist() {}

	Playlist(PlaylistLoader loader, Context context) {
		Playlist p = loader.playlist;
		id = p.id;
		name = p.name;
		folder = p.folder;
		ownerClassName = p.ownerClassName;
		source = p.source;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		currentIndex = p.currentIndex;
		position = p.position;
		expanderState = p.expanderState;
		items = p.items;
		originalItems = p.originalItems;
	}

	/** True when the screen's track files hold a playlist file to expand. */
	static boolean isExpandable(Context context) {
		for (String file : context.getResources().getStringArray(R.array.Audio577076_track_files))
			if (isListFile(file))
				return true;
		return false;
	}

	static boolean isListFile(String url) {
		url = url.toLowerCase(Locale.US);
		return url.endsWith(".m3u") || url.endsWith(".pls");
	}

	/**
	 * Called before the screen compares its playlist with the service's. A playlist keeps no
	 * derived state that would need bringing up to date first, so there is nothing to do.
	 */
	static void beginSync() {}

	boolean isSamePlaylist(Playlist other) {
		return id != null && other != null && id.equals(other.id);
	}

	int size() {
		return items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isActive(int index) {
		return index == currentIndex;
	}

	/** Steps back in play order; before the first track only ALL_TRACKS wraps to the last. */
	boolean previous() {
		return step(-1);
	}

	/**
	 * Steps on in play order. ONE_TRACK keeps the current track at its end; after the last track
	 * only ALL_TRACKS wraps to the first, otherwise it returns false and the index stays.
	 */
	boolean advance(AdvanceReason reason) {
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_END && isValidIndex(currentIndex))
			return true;
		return step(1);
	}

	/** Play order is originalItems in SHUFFLE mode, else items; currentIndex stays an index in items. */
	private boolean step(int delta) {
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE && originalItems != null;
		List<AudioItem> order = shuffled ? originalItems : items;
		int index = (shuffled ? order.indexOf(getCurrentItem()) : currentIndex) + delta;
		if (index < 0 || index >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty())
				return false;
			index = index < 0 ? order.size() - 1 : 0;
		}
		currentIndex = shuffled ? items.indexOf(order.get(index)) : index;
		return true;
	}

	/** Leaves items in list order and puts a new random play order of them in originalItems, the current track first. */
	void shuffle() {
		AudioItem current = getCurrentItem();
		originalItems = new ArrayList<>(items);
		Collections.shuffle(originalItems);
		if (current != null) {
			originalItems.remove(current);
			originalItems.add(0, current);
		}
	}

	static List<String> readLines(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		List<String> lines = new ArrayList<>();
		try {
			for (String line; (line = reader.readLine()) != null; )
				lines.add(line);
		} finally {
			reader.close();
		}
		return lines;
	}

	/**
	 * Builds a playlist from the four track arrays. Unless expanderState is READY, each .m3u or
	 * .pls entry (an asset under the folder or an http(s) URL) is replaced by the tracks it lists.
	 */
	public static class PlaylistBuilder {
		public enum ExpanderState { PENDING, RUNNING, READY, CANCELLED, FAILED }

		public String id;
		public String name;
		public String folder = "audio";
		public String ownerClassName;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public int currentIndex = -1;
		public int position;
		public volatile ExpanderState expanderState = ExpanderState.PENDING;

		private final Context context;
		private volatile boolean cancelled;
		private String[] files, titles, descriptions, types;

		public PlaylistBuilder(Context context) {
			this.context = context;
		}

		PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/** Returns null when cancelled (CANCELLED) or when a list can't be read (FAILED). */
		Playlist build() {
			Playlist p = new Playlist();
			boolean expand = expanderState != ExpanderState.READY;
			if (expand)
				expanderState = ExpanderState.RUNNING;
			for (int i = 0; files != null && i < files.length && !cancelled; i++) {
				AudioItem entry = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i]));
				if (!expand || !isListFile(entry.url)) {
					p.items.add(entry);
					continue;
				}
				try {
					p.items.addAll(expand(entry));
				} catch (IOException e) {
					expanderState = ExpanderState.FAILED;
					return null;
				}
			}
			if (cancelled) {
				expanderState = ExpanderState.CANCELLED;
				return null;
			}
			expanderState = ExpanderState.READY;
			p.id = id;
			p.name = name;
			p.folder = folder;
			p.source = source;
			p.ownerClassName = ownerClassName;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.currentIndex = currentIndex;
			p.position = position;
			p.expanderState = expanderState;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				p.shuffle();
			return p;
		}

		/** The tracks an .m3u or .pls list names, relative entries resolved against the list. */
		private List<AudioItem> expand(AudioItem list) throws IOException {
			boolean remote = list.isRemoteUrl();
			boolean pls = list.url.toLowerCase(Locale.US).endsWith(".pls");
			Map<String, String> urls = new LinkedHashMap<>(), names = new HashMap<>();
			String title = null;
			for (String line : readLines(remote ? new URL(list.url).openStream()
					: context.getAssets().open(folder + "/" + list.url))) {
				line = line.trim();
				String key = line.toLowerCase(Locale.US);
				int eq = line.indexOf('=');
				if (pls) {
					// FileN=url and TitleN=title, matched by N
					if (key.startsWith("file") && eq > 4)
						urls.put(key.substring(4, eq), line.substring(eq + 1).trim());
					else if (key.startsWith("title") && eq > 5)
						names.put(key.substring(5, eq), line.substring(eq + 1).trim());
				} else if (key.startsWith("#extinf:")) {
					int comma = line.indexOf(',');
					title = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					String n = String.valueOf(urls.size());
					urls.put(n, line);
					names.put(n, title);
					title = null;
				}
			}
			List<AudioItem> tracks = new ArrayList<>();
			for (Map.Entry<String, String> e : urls.entrySet()) {
				String url = e.getValue(), name = names.get(e.getKey());
				if (remote)
					url = new URL(new URL(list.url), url).toString();
				else if (new AudioItem(url, null, null, null).isAsset())
					url = list.url.substring(0, list.url.lastIndexOf('/') + 1) + url;
				tracks.add(new AudioItem(url, name != null ? name : e.getValue(), list.description, list.trackType));
			}
			return tracks;
		}

		/** Stops build() before its next entry. */
		void cancel() {
			cancelled = true;
			expanderState = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return cancelled;
		}
	}

	/** Saves a playlist with a timestamp as JSON in the app's files folder and reads it back. */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;
		Playlist playlist;

		PlaylistLoader() {}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
			timestamp = System.currentTimeMillis();
		}

		/** FileNotFoundException when there is no file; a damaged file gives an IOException. */
		void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject o = new JSONObject(TextUtils.join("\n", readLines(context.openFileInput(filename))));
				timestamp = o.getLong("timestamp");
				o = o.getJSONObject("playlist");
				Playlist p = new Playlist();
				p.id = o.optString("id", null);
				p.name = o.optString("name", null);
				p.folder = o.optString("folder", null);
				p.ownerClassName = o.optString("owner", null);
				p.source = toEnum(PlaylistSource.class, o.optString("source", null));
				p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffle"));
				p.repeatMode = RepeatMode.valueOf(o.getString("repeat"));
				p.currentIndex = o.getInt("current");
				p.position = o.getInt("position");
				p.expanderState = toEnum(PlaylistBuilder.ExpanderState.class, o.optString("state", null));
				p.items = items(o.getJSONArray("items"));
				JSONArray original = o.optJSONArray("originalItems");
				p.originalItems = original == null ? null : items(original);
				playlist = p;
			} catch (IOException | JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			if (!isCancelled())
				state = LoaderState.DONE;
		}

		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			Playlist p = playlist;
			try {
				JSONObject o = new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder)
						.put("owner", p.ownerClassName).put("source", p.source).put("shuffle", p.shuffleMode)
						.put("repeat", p.repeatMode).put("current", p.currentIndex).put("position", p.position)
						.put("state", p.expanderState).put("items", json(p.items));
				if (p.originalItems != null)
					o.put("originalItems", json(p.originalItems));
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(new JSONObject().put("timestamp", timestamp).put("playlist", o).toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			state = LoaderState.DONE;
		}

		boolean isCancelled() { return state == LoaderState.CANCELLED; }

		private static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
			return name == null ? null : Enum.valueOf(type, name);
		}

		private static JSONArray json(List<AudioItem> items) throws JSONException {
			JSONArray a = new JSONArray();
			for (AudioItem i : items)
				a.put(new JSONObject().put("url", i.url).put("title", i.title).put("description", i.description)
						.put("artist", i.artist).put("album", i.album).put("year", i.year).put("type", i.trackType));
			return a;
		}

		private static List<AudioItem> items(JSONArray a) throws JSONException {
			List<AudioItem> items = new ArrayList<>();
			for (int n = 0; n < a.length(); n++) {
				JSONObject o = a.getJSONObject(n);
				AudioItem i = new AudioItem(o.optString("url", null), o.optString("title", null),
						o.optString("description", null), AudioItem.TrackType.parse(o.optString("type")));
				i.artist = o.optString("artist", null);
				i.album = o.optString("album", null);
				i.year = o.optString("year", null);
				items.add(i);
			}
			return items;
		}
	}
}
