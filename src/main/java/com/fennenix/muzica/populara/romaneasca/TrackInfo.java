/*
 * An immutable value built by TrackInfoTask.readTags and passed to listeners.
 */
package com.fennenix.muzica.populara.romaneasca;

/**
 * The tags of an audio file: title, artist, album and year. A tag the file lacks is null.
 */
final class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
