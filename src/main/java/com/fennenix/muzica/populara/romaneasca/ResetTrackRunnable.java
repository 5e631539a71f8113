/*
 * Runs on radio to close dialog 3, clear the pending track-info load, and show dialog 2 built from
 * the item's own title and description, with the other track fields empty.
 */
package com.fennenix.muzica.populara.romaneasca;

final class ResetTrackRunnable implements Runnable {
	final AudioItem item;
	final Radio229538 radio;
	
	ResetTrackRunnable(Radio229538 radio,AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoLoadTask = null;
		radio.pendingItem = null;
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
