/*
 * Receives a TrackInfo for one AudioItem and writes it into a Radio229543's fields, then shows
 * dialog 2. The assignments both cases share sit outside the null check, so only artist, album and
 * year depend on whether info arrived.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229543TrackInfoListener implements TrackInfoListener {
	
	final Radio229543 outer;

	Radio229543TrackInfoListener(Radio229543 outer, AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and
		// year are shown blank. The shoutcast field is always blank.
		outer.removeDialog(3);
		// infoTask and pendingItem are cleared on both paths, so a null result still ends the
		// lookup.
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll offset is reset on every display.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
