/*
 * On a track info result, removes dialog 3, clears the activity's pending task and item, fills
 * title and description from the item and the rest from the result, then shows dialog 2.
 */
package com.fennenix.muzica.populara.romaneasca;

// Fills the track info dialog from the received info
final class Radio229550TrackInfoListener implements TrackInfoListener {
    final Radio229550 activity;
    final AudioItem item;

    Radio229550TrackInfoListener(
            Radio229550 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings instead of reading a
        // missing object.
        if (trackInfo != null) {
    		activity.trackInfoArtist = trackInfo.artist;
    		activity.trackInfoAlbum = trackInfo.album;
    		activity.trackInfoYear = trackInfo.year;
        } else {
    		activity.trackInfoArtist = "";
    		activity.trackInfoAlbum = "";
    		activity.trackInfoYear = "";
        }

        // Shoutcast text is blanked whatever the result holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
