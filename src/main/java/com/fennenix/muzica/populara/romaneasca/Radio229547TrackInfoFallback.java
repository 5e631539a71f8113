/*
 * Runnable that opens track info for an item without fetched metadata: after removing dialog 3,
 * ending the lookup and discarding the old dialog 2, it fills title and description from the item,
 * blanks the rest and shows dialog 2.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229547TrackInfoFallback implements Runnable {
    final Radio229547 outer;
    final AudioItem item;
    Radio229547TrackInfoFallback(Radio229547 radio, AudioItem audioItem) {
		super();
		outer = radio;
    	item = audioItem;
	}
    @Override
    public final void run() {
    	// 3: "getting track info" dialog, 2: track info dialog
    	outer.removeDialog(3);
    	outer.endTrackInfoLookup();
		outer.discardTrackInfoDialog();
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.resetTrackInfoScroll();
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
    }
}
