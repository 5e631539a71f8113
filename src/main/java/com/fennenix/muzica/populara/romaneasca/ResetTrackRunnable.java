package com.fennenix.muzica.populara.romaneasca;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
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
		Radio229538.resetTrackInfoState(radio);
		// Unlike TrackInfoCallback, this saves right after the reset, before the new fields are
		// filled in.
		Radio229538.saveTrackInfoState(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio229538.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
