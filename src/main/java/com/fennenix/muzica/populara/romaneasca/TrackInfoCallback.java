/*
 * Receives a track-info lookup result for one item, clears the pending load and dialog 3 on radio,
 * fills the track fields, and shows dialog 2.
 */
package com.fennenix.muzica.populara.romaneasca;

final class TrackInfoCallback implements TrackInfoListener {
	final Radio229538 radio;
	final AudioItem item;
	
	TrackInfoCallback(Radio229538 radio,AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		radio.removeDialog(3);
		radio.infoLoadTask = null;
		radio.pendingItem = null;

		radio.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year empty.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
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
