/*
 * Describes one playlist track, and from its TrackType decides whether it is played from assets,
 * can be downloaded or can be shared. Two items count as the same track when type, uri and title
 * match; description, artist, album and year are ignored. Items travel between components as
 * Parcelables, with the type written by its enum name.
 */
package com.mivorio.dev27966.app206338;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file of the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
    /** How a track is reached; the track-type strings of the resource arrays are these names in lower case. */
    public enum TrackType
    {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        static TrackType parse(final String name)
        {
            // Trimming and upper-casing turn " Remote " into REMOTE; valueOf throws
            // IllegalArgumentException for a name that is no type.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Returned by every call to empty(); its fields are public, so a change to it is seen by every
     * caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String uri;
    public String description;
    /**
     * artist, album and year are not set by the constructor and stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(final String title, final String uri, final String description, final TrackType type)
    {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /** Only a remote file can be downloaded into the cache. */
    public boolean isDownloadable()
    {
        return type == TrackType.REMOTE;
    }

    /** A track's address is worth sharing when it is on the network, not inside the app. */
    public boolean isUrlShareable()
    {
        return type != TrackType.ASSET;
    }

    public boolean isSameAs(final AudioItem other)
    {
        // TextUtils.equals treats two nulls as equal, so two items with null uri and null title
        // still match when their types do.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(final AudioItem a, final AudioItem b)
    {
        // a == b makes two nulls the same; a null a with a non-null b is not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags)
    {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type.name() needs a non-null type, so an item must have its type set before it is
        // parceled.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(final Parcel in)
        {
            // Fields are read in the order writeToParcel wrote them; type is passed as null here
            // and set last because it comes last in the parcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size)
        {
            return new AudioItem[size];
        }
    };
}
