/*
 * Runnable that swaps Radio229536's progress dialog 3 for track info dialog 2. It first clears
 * pendingTask and pendingItem so no lookup counts as running, and it resets the scroll to the top.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229536TrackInfoFallback implements Runnable {

	final AudioItem item;
	final Radio229536 owner;
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Only the title and description from the item are shown. The other fields stay empty.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Radio229536TrackInfoFallback(Radio229536 owner, AudioItem audioItem)
	{
		super();
		this.owner = owner;
		item = audioItem;
	}
}
