package com.fennenix.muzica.populara.romaneasca;

final class Radio229536TrackInfoFallback implements Runnable {

	final AudioItem val$internalItem;
	final Radio229536 this$0;
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$internalItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$internalItem.description;
		// Only the title and description from the item are shown. The other fields stay empty.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Radio229536TrackInfoFallback(Radio229536 this$0, AudioItem audioItem)
	{
		super();
		this.this$0 = this$0;
		val$internalItem = audioItem;
	}
}
