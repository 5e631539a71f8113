package com.fennenix.muzica.populara.romaneasca;

final class Radio229552$16
	implements TrackInfoListener
{
	final Radio229552 owner;

	final AudioItem item;

	Radio229552$16(Radio229552 radio229552, AudioItem audioitem)
	{
		owner = radio229552;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Radio229552.access$5200(owner);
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
		Radio229552.access$5000(owner);
		owner.showingTrackInfo = true;
		Radio229552.access$5400(owner);
		owner.showDialog(2);
	}
}
