package com.elrizo.RomanticSongs2019;

/**
 * A live stream's status as its Shoutcast server reports it; empty() stands for no status.
 */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String stationName = "";

	static TrackMetadata empty() { return EMPTY; }
	String getStationName() { return stationName; }
}
