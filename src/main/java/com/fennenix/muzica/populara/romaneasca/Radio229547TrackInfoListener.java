/*
 * TrackInfoListener for one Radio229547 screen and item. onTrackInfo() removes dialog 3 and ends
 * the lookup, then takes title and description from the item and artist, album and year from the
 * result, or empty strings when the result is null.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229547TrackInfoListener implements TrackInfoListener {
    final Radio229547 outer;
    final AudioItem item;
    Radio229547TrackInfoListener(Radio229547 radio, AudioItem audioItem) {
		super();
		outer = radio;
		item = audioItem;
	}
    @Override
    final public void onTrackInfo(final TrackInfo trackInfo) {
    	// 3: "getting track info" dialog, 2: track info dialog
    	outer.removeDialog(3);
    	outer.endTrackInfoLookup();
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
    	// Shoutcast text is always emptied and the scroll offset reset before the dialog is
    	// rebuilt.
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.resetTrackInfoScroll();
    	// Set before showDialog, so the flag is already true when dialog 2 is created.
    	outer.showingTrackInfo = true;
    	outer.discardTrackInfoDialog();
		outer.showDialog(2);
    }
}
