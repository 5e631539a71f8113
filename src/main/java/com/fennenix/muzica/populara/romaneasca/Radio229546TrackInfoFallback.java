/*
 * Runnable that shows dialog 2 for a Radio229546 after removing dialog 3. Before showDialog(2), it
 * clears pendingTask and pendingItem and writes every track info field from the captured
 * AudioItem.
 */
package com.fennenix.muzica.populara.romaneasca;

/**
 * This is the path with no fetched info. Only the item's title and description are shown, and
 * every other field is blank.
 */
final class Radio229546TrackInfoFallback implements Runnable {
	final Radio229546 radio;
	final AudioItem item;
	
	Radio229546TrackInfoFallback(Radio229546 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		// Clearing pendingTask and pendingItem first ends the lookup before the display fields
		// change.
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Resetting the scroll offset to 0 means dialog 2 does not keep the previous track's
		// position.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
