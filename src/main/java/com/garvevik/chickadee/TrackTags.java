package com.garvevik.chickadee;

/** Artist, album and year tags read from a track; any of them may be null. */
public class TrackTags {
    public String artist;
    public String album;
    public String year;
}
