/*
 * A mutable value with public fields. Only type, uri, title and description come through the
 * constructor; the tag fields are filled in later. Playback compares items with isSameAs, not
 * equals, which is not overridden. The parcel form is the type name and then nine strings in a
 * fixed order, which CREATOR reads back in that same order.
 */
package com.mivorio.dev137436.app218323;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. Asset tracks keep their uri relative to the playlist folder; the asset
 * path is playlist.folder + "/" + uri. Parcelable, because items travel in intents and saved state.
 */
public class AudioItem implements Parcelable {

	/** The kinds of track the resource arrays name ("asset", "remote", "stream"). */
	public enum Type {
		ASSET, REMOTE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(Type.ASSET, null, null, null);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String composers;
	public String conductors;
	public String genres;
	public Type type;

	public AudioItem(Type type, String uri, String title, String description) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/** The one placeholder item: it is the same as no real track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Accepts nulls: two nulls count as the same, a null and an item do not.
		return a == b || (a != null && a.isSameAs(b));
	}

	/** Same kind, address and title; the placeholder is only the same as itself. */
	public boolean isSameAs(AudioItem other) {
		if (other == this) {
			return true;
		}
		// An item without a uri never matches another item, and a null title matches only a null
		// title.
		return other != null && uri != null && type == other.type && uri.equals(other.uri)
				&& Objects.equals(title, other.title);
	}

	public boolean isDownloadable() {
		return type == Type.REMOTE;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isRemote() {
		// Both address-based kinds count here, though isDownloadable accepts only REMOTE.
		return type == Type.REMOTE || type == Type.STREAM;
	}

	public boolean hasShareableUri() {
		return isRemote();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Written by name, so type must not be null, and CREATOR's Type.valueOf needs the same
		// constant names.
		out.writeString(type.name());
		for (String s : new String[] { uri, title, description, artist, album, year, composers, conductors, genres }) {
			out.writeString(s);
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so uri, title and description take the three
			// strings after the type, matching the write order.
			AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.composers = in.readString();
			item.conductors = in.readString();
			item.genres = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
