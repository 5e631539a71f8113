/*
 * Listener that copies a track-info result's artist, album and year into the radio's fields,
 * clears the pending request, and swaps dialog 3 for dialog 2.
 */
package com.fennenix.muzica.populara.romaneasca;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Radio229539 radio;
	final AudioItem item;	
	TrackInfoLoadListener(Radio229539 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";						
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// showingTrackInfo is set before the dialog is shown.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
