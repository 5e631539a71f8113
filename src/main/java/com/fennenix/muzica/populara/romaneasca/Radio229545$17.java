package com.fennenix.muzica.populara.romaneasca;

final class Radio229545$17 implements Runnable {
	final Radio229545 outer; final AudioItem item;

	Radio229545$17(Radio229545 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
	    // no longer need to show the progress dialog
	    outer.removeDialog(3);
	    // Views are updated right after the reset, before the fields and showingTrackInfo are set.
	    // Only the title and description come from the item.
	    Radio229545.resetTrackInfoState(outer);
        Radio229545.updateTrackInfoViews(outer);
	    outer.trackInfoTitle = item.title;
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    Radio229545.refreshTrackInfoText(outer);
        outer.showingTrackInfo = true;
	    outer.showDialog(2);
	}
}
