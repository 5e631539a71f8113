/*
 * Finishes a track info lookup for one playlist item on the radio screen: it clears the pending
 * task and item, copies the item's title and description and the lookup's artist, album and year
 * into the screen's fields, and swaps the progress dialog for the info dialog.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229546TrackInfoListener implements TrackInfoListener {
	final Radio229546 radio;
	final AudioItem item;
	
	Radio229546TrackInfoListener(Radio229546 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// With no info, artist, album and year become empty strings rather than null.
		if (info == null) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		else {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// New info always opens scrolled to the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;

		// Dialog 3 is removed before dialog 2 is shown, so the two are never both up.
		radio.showDialog(2);
	}
}
