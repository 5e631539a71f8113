/*
 * Runnable that shows dialog 2 for a Radio229545 with fields taken only from the captured
 * AudioItem. It clears trackInfoTask and trackInfoItem first, then blanks artist, album, year and
 * shoutcast.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229545TrackInfoFallback implements Runnable {
	final Radio229545 outer; final AudioItem item;

	Radio229545TrackInfoFallback(Radio229545 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
	    // no longer need to show the progress dialog
	    outer.removeDialog(3);
	    // Only the title and description come from the item.
	    outer.trackInfoTask = null;
	    // Clearing both trackInfoTask and trackInfoItem ends the pending lookup before any field
	    // is written.
	    outer.trackInfoItem = null;
	    outer.trackInfoTitle = item.title;
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    // The scroll offset restarts at 0 for each display.
	    outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
	    outer.showDialog(2);
	}
}
