/*
 * Receives the fetched TrackInfo for one AudioItem and writes it into a Radio229537's track info
 * fields, then shows dialog 2. Both branches take the title and description from the captured
 * item. Artist, album and year come from trackInfo when it is non-null and are empty strings
 * otherwise, so a missing result still produces a dialog.
 */
package com.fennenix.muzica.populara.romaneasca;

/* Synthetic class */
final class Radio229537TrackInfoListener implements TrackInfoListener
{
	final AudioItem item;
	final Radio229537 outer;

	Radio229537TrackInfoListener(Radio229537 radio, AudioItem audioItem)
	{
		super();
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, whether or not info arrived.
		outer.removeDialog(3);
		// The lookup is ended on both paths, before the null check, so a null result cannot leave
		// it open.
		outer.endTrackInfoLookup();
		if (trackInfo != null)
		{
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
			// Shoutcast is always cleared, and title and description always come from the item.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.resetTrackInfoScroll();
			outer.showingTrackInfo = true;
			// Both branches discard the earlier dialog only after all fields are set, and just
			// before showDialog(2).
			outer.discardTrackInfoDialog();
			outer.showDialog(2);
		}
		else
		{
			outer.trackInfoTitle = item.title;
			// Without track info, the fields are blanked so values from an earlier track do not
			// remain.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.resetTrackInfoScroll();
			outer.showingTrackInfo = true;
			outer.discardTrackInfoDialog();
			outer.showDialog(2);
		}
	}
}
