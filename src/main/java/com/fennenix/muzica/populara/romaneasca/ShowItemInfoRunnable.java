/*
 * Runnable that loads the owner's track-info fields from the item's title and description,
 * blanking artist, album, year and shoutcast, then shows dialog 2 with scroll reset.
 */
package com.fennenix.muzica.populara.romaneasca;

final class ShowItemInfoRunnable implements Runnable
{
	final Radio229544 owner;
	final AudioItem item;
	
	ShowItemInfoRunnable(Radio229544 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Every field is filled before this call, so they are all set by the time the dialog is
		// shown.
		owner.showDialog(2);

	}
}
