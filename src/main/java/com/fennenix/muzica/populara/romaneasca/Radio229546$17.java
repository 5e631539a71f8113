package com.fennenix.muzica.populara.romaneasca;

/**
 * This is the path with no fetched info. Only the item's title and description are shown, and
 * every other field is blank.
 */
final class Radio229546$17 implements Runnable {
	final Radio229546 radio;
	final AudioItem item;
	
	Radio229546$17(Radio229546 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Radio229546.resetTrackInfoState(radio);
		// The views are hidden before the fields are filled, whereas the TrackInfoListener path
		// hides them after.
		Radio229546.hideTrackInfoViews(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio229546.refreshTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
