/*
 * Callback for a finished Radio229549 lookup: it removes the loading dialog, clears trackInfoTask
 * and trackInfoItem so no lookup is pending, rewrites every field, and shows dialog 2.
 */
package com.fennenix.muzica.populara.romaneasca;

/**
 * Listener for receiving the results of a loaded {@link TrackInfo}.  Notifies the application when
 * a new result has been retrieved.
 */
final class Radio229549TrackInfoListener
	implements TrackInfoListener
{
	final Radio229549 radio;
	final AudioItem item;
	
	Radio229549TrackInfoListener(Radio229549 newRadio, AudioItem newItem)
	{
		radio = newRadio;
		item = newItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// 3: loading dialog, 2: track info dialog
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		// Title and description always come from the item; only artist, album and year come from
		// trackInfo.
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null trackInfo clears these fields so values from an earlier track are not shown.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast text is emptied and the scroll offset set to 0, so the dialog starts at the
		// top with no stream text left from an earlier lookup.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// All fields are set before the dialog is shown, so it shows this track's values.
		radio.showDialog(2);
	}
}
