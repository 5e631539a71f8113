/*
 * Listener that fills the owner's track-info fields from the item and the returned TrackInfo, then
 * shows dialog 2; it also clears infoTask and trackInfoItem.
 */
package com.fennenix.muzica.populara.romaneasca;

final class ShowTrackInfoListener implements TrackInfoListener
{
	final Radio229544 owner;
	final AudioItem item;
	
	ShowTrackInfoListener(Radio229544 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;

		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackinfo != null)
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

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Called last, after every field it may show has been set.
		owner.showDialog(2);
	}
}
