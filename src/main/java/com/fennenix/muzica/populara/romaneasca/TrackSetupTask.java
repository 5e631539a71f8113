/*
 * Resets the radio's track-info state from one AudioItem: artist, album, year, Shoutcast text and
 * scroll position are cleared, and the pending metadata task and item are dropped. The loading
 * dialog is then replaced by dialog 2.
 */
package com.fennenix.muzica.populara.romaneasca;

final class TrackSetupTask implements Runnable {
	
	final Radio229548 radio;
	
	final AudioItem item;
	
	TrackSetupTask(final Radio229548 radio, final AudioItem item) {
		this.radio=radio;
		this.item=item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);//track info loading dialog
		radio.metadataTask=null;
		radio.pendingTrackItem=null;
		radio.trackInfoTitle=item.title;
		radio.trackInfoArtist="";
		radio.trackInfoAlbum="";
		radio.trackInfoYear="";
		radio.trackInfoShoutcast="";
		radio.trackInfoDescription=item.description;
		radio.trackInfoScrollY=0;
		radio.showingTrackInfo=true;
		radio.showDialog(2);//track info dialog
	}
	
}
