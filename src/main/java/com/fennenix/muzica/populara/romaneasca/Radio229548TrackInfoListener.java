/*
 * Callback bound to one Radio229548 screen and the AudioItem whose lookup it serves. Clearing
 * metadataTask and pendingTrackItem first marks the lookup finished; the item supplies title and
 * description, and shoutcast is always emptied with the scroll offset at 0.
 */
package com.fennenix.muzica.populara.romaneasca;

/**
 * Swaps the loading dialog (3) for the track info dialog (2). A null trackInfo leaves artist,
 * album and year empty, never null.
 */
final class Radio229548TrackInfoListener implements TrackInfoListener {
	
	final Radio229548 radio;
	
	final AudioItem item;
	
	Radio229548TrackInfoListener(final Radio229548 radio, final AudioItem item) {
		this.radio=radio;
		this.item=item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);//track info loading dialog
		radio.metadataTask=null;
		radio.pendingTrackItem=null;
		radio.trackInfoTitle=item.title;
		if (trackInfo!=null) {
			radio.trackInfoArtist=trackInfo.artist;
			radio.trackInfoAlbum=trackInfo.album;
			radio.trackInfoYear=trackInfo.year;
		} else {
			radio.trackInfoArtist="";
			radio.trackInfoAlbum="";
			radio.trackInfoYear="";
		}
		radio.trackInfoShoutcast="";
		radio.trackInfoDescription=item.description;
		radio.trackInfoScrollY=0;
		radio.showingTrackInfo=true;
		radio.showDialog(2);//track info dialog
	}
	
}
