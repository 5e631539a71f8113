/*
 * Receives a TrackInfo for one AudioItem and writes it into a Radio229545's fields, then shows
 * dialog 2. It ends the pending lookup by clearing trackInfoTask and trackInfoItem. Title and
 * description always come from the item, while artist, album and year come from trackInfo when one
 * arrived.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229545TrackInfoListener implements TrackInfoListener {
	final Radio229545 outer;
	final AudioItem item;

	Radio229545TrackInfoListener(Radio229545 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        // The lookup state is cleared before the null check, so both paths end it.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings rather than nulls. The shoutcast field is always
        // cleared.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 and showingTrackInfo is set before showDialog(2) runs.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
