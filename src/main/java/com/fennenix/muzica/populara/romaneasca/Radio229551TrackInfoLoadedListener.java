/*
 * TrackInfoListener bound to one Radio229551 screen and AudioItem. Title and description come from
 * the item, artist, album and year from trackInfo or empty strings when it is null; shoutcast text
 * is always emptied and the scroll offset reset to 0.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229551TrackInfoLoadedListener implements TrackInfoListener {
	
	final Radio229551 radio;
	final AudioItem item;
	
	Radio229551TrackInfoLoadedListener(Radio229551 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Clears dialog 3 and the pending lookup before dialog 2 is shown with the refreshed
		// fields.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
