/*
 * Value object for one playlist track that passes between components as a Parcelable; comparisons
 * treat its uri and type as its identity, and its type decides how AudioService opens it.
 */
package com.mivorio.dev842139.app1072863;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The track types that R.array.*_track_types name. */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the web that can be downloaded into the cache. */
        DOWNLOAD,
        /** A live stream (SHOUTcast). */
        STREAM,
        /** A podcast feed: the playlist manager expands it into its episodes. */
        PODCAST;

        /**
         * Only STREAM counts, and AudioService then reports no duration.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * For ASSET this is a path below the playlist's folder; otherwise it is what MediaPlayer opens
     * and also the cache key.
     */
    public String uri;
    public String title;
    public String description;
    /**
     * The constructor does not set this or the fields below it, so they stay null until assigned.
     */
    public String album;
    public String artist;
    public String year;
    public String station;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An ASSET item whose uri, title and description are empty strings.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.DOWNLOAD;
    }

    /** A track on the web: its address can be shared. */
    public boolean hasShareableUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        // Titles and other fields are ignored, and a null uri never matches, not even on the same
        // object.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Identity is checked first, so two nulls, or one object with a null uri compared with
        // itself, count as the same.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The array order is the format createFromParcel reads: index 7 holds the type's name.
        out.writeStringArray(new String[] {uri, title, description, album, artist, year, station, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] v = in.createStringArray();
            // valueOf throws when the name is not a TrackType constant.
            AudioItem item = new AudioItem(v[0], v[1], v[2], TrackType.valueOf(v[7]));
            item.album = v[3];
            item.artist = v[4];
            item.year = v[5];
            item.station = v[6];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
