/*
 * Plain mutable holder, filled by TrackInfoTask.readTags and handed to the info callback.
 */
package com.mivorio.dev137436.app218323;

/** Tags read from an audio file; a field is null when the file has no such tag. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
