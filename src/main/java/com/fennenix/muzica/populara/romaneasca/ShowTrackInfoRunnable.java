/*
 * Resets the radio's pending track-info state, fills its track-info fields from the item (title
 * and description, other text fields set to empty strings, scroll position 0), then swaps dialog 3
 * for dialog 2.
 */
package com.fennenix.muzica.populara.romaneasca;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio229551 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio229551 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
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
