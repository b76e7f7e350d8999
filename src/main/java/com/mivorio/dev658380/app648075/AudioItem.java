package com.mivorio.dev658380.app648075;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. Made only by the playlist classes; read by the screens, the
 * services and the track-info helpers, saved in instance state and sent in intents.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in lower case in the RadioNNNNNN_track_types arrays (see
     * {@link Playlist}).
     */
    public enum TrackType {
        /** "asset": a file in the APK assets, named relative to the playlist's folder */
        ASSET,
        /** "live": a live stream address */
        LIVE,
        /** "playlist": a remote .pls or .m3u file, expanded into the live streams it names */
        PLAYLIST,
        /** "file": a remote file that can be downloaded to the cache */
        FILE;

        /** Reads a value of a track types array; throws IllegalArgumentException for any other. */
        static TrackType fromString(String value) {
            return valueOf(value.trim().toUpperCase(Locale.US));
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

    /** A URL, or for an asset the file name relative to Playlist.folder. */
    public final String uri;
    public final String title;
    public final String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public final TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared placeholder that is the same track as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe {@link #isSameAs}: false when either is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only a remote file is downloaded to the cache; streams and assets are not. */
    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /** A web address is shown in share texts; an asset's file name is not. */
    public boolean hasShareableUri() {
        return type != TrackType.ASSET && uri != null && uri.length() > 0;
    }

    /** Same address and kind; an item without address (the empty one) is the same as none. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
