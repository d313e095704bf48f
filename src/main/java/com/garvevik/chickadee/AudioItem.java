package com.garvevik.chickadee;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. It travels in Intent extras and saved state, hence Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. The names are the strings of the track type resource arrays.
     */
    public enum Type {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** An http or https file: remote and cacheable. */
        REMOTE,
        /** An http stream such as an internet radio station: remote, not cacheable, no tags. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    public boolean isRemote() {
        return this.type == Type.REMOTE || this.type == Type.LIVE_STREAM;
    }

    public boolean isCacheable() {
        return this.type == Type.REMOTE;
    }

    /**
     * The form in which two URIs of one track compare equal ignoring case: trimmed, "" for null.
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    /**
     * True when both items are present, of one type and name the same URI (ignoring case).
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.type == b.type
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * One shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(this.uri, other.uri) && Objects.equals(this.title, other.title)
                && Objects.equals(this.description, other.description) && Objects.equals(this.artist, other.artist)
                && Objects.equals(this.album, other.album) && Objects.equals(this.year, other.year)
                && this.type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.uri, this.title, this.description, this.artist, this.album, this.year, this.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        dest.writeString(this.type == null ? null : this.type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
