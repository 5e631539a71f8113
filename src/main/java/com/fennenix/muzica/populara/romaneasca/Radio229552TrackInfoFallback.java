/*
 * Runnable that closes dialog 3 on a Radio229552 screen and calls endTrackInfoLookup() and
 * discardTrackInfoDialog(). It then fills the track-info fields from the captured item alone and
 * opens dialog 2. Artist, album, year and shoutcast become empty strings, and showingTrackInfo is
 * set before showDialog(2).
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229552TrackInfoFallback
	implements Runnable
{
	final Radio229552 owner;

	final AudioItem item;

	Radio229552TrackInfoFallback(Radio229552 radio229552, AudioItem audioitem)
	{
		owner = radio229552;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		// Same outcome as a null lookup result, except that discardTrackInfoDialog runs here before
		// the fields are filled.
		owner.discardTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
