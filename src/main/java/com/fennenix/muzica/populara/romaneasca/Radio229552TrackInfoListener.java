/*
 * Callback that turns a TrackInfo lookup result for one AudioItem into the track-info fields of a
 * Radio229552 screen, then opens dialog 2. Title and description always come from the captured
 * item. Artist, album and year come from the result when there is one, and the shoutcast field is
 * always cleared. discardTrackInfoDialog() runs only after every field is filled, right before
 * showDialog(2).
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229552TrackInfoListener
	implements TrackInfoListener
{
	final Radio229552 owner;

	final AudioItem item;

	Radio229552TrackInfoListener(Radio229552 radio229552, AudioItem audioitem)
	{
		owner = radio229552;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, while the title and
		// description still come from the item.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.discardTrackInfoDialog();
		owner.showDialog(2);
	}
}
