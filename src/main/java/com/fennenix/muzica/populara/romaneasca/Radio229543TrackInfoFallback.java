/*
 * Runnable that shows dialog 2 for a Radio229543 using only the captured AudioItem. It first
 * clears the pending lookup state, then fills every track info field and sets the showing flag
 * before calling showDialog(2).
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229543TrackInfoFallback implements Runnable {
	
	final Radio229543 outer;

	Radio229543TrackInfoFallback(Radio229543 outer, AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void run() {
		// Same display as with found track info, but artist, album, year and shoutcast are always
		// blank; only title and description come from the item.
		outer.removeDialog(3);
		// infoTask and pendingItem are cleared before the fields are written, so the outer
		// activity no longer holds this lookup once dialog 2 is requested.
		outer.infoTask = null;
		outer.pendingItem = null;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll offset goes back to 0 on each display instead of carrying over from the
		// previous track.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
