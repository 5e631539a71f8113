/*
 * Runnable that shows the Radio229549 track info dialog when no metadata is available: the loading
 * dialog goes, the pending trackInfoTask and trackInfoItem are cleared so the lookup no longer
 * counts as running, and dialog 2 opens at scroll 0.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229549TrackInfoFallback
	implements Runnable
{
	final Radio229549 radio;
	final AudioItem item;
	
	Radio229549TrackInfoFallback(Radio229549 newRadio, AudioItem newItem)
	{
		radio = newRadio;
		item = newItem;
	}
	
	@Override
	public final void run()
	{
		// 3: loading dialog, 2: track info dialog
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		// No track info is available here, so the metadata fields are emptied and only the item's
		// title and description remain.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Shown last, after every field is set.
		radio.showDialog(2);
	}
}
