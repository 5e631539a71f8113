/*
 * Runnable that fills the radio's track-info fields from the audio item alone, clears the pending
 * request, and swaps dialog 3 for dialog 2.
 */
package com.fennenix.muzica.populara.romaneasca;

final class ShowUnknownTrackInfo implements Runnable {
	final Radio229539 radio;
	final AudioItem item;
	
	ShowUnknownTrackInfo(Radio229539 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// Blank strings overwrite any earlier track's values.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	
}
