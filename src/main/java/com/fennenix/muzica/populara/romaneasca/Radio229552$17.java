package com.fennenix.muzica.populara.romaneasca;

final class Radio229552$17
	implements Runnable
{
	final Radio229552 owner;

	final AudioItem item;

	Radio229552$17(Radio229552 radio229552, AudioItem audioitem)
	{
		owner = radio229552;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Radio229552.access$5200(owner);
		// Same outcome as a null lookup result, except that access$5400 runs here before the
		// fields are filled.
		Radio229552.access$5400(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio229552.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
