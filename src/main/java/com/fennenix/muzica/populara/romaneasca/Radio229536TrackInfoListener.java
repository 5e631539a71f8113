package com.fennenix.muzica.populara.romaneasca;

final class Radio229536TrackInfoListener implements TrackInfoListener {

	final AudioItem val$internalItem;
	final Radio229536 this$0;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		// Title and description always come from the captured item. Only artist, album and year
		// come from the lookup.
		this$0.trackInfoTitle = val$internalItem.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, these fields are blanked instead of keeping earlier values.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$internalItem.description;
		this$0.trackInfoScrollY = 0;
		// The fields are filled and flagged as showing before dialog 2 opens.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Radio229536TrackInfoListener(Radio229536 this$0, AudioItem audioItem) {
		super();
		this.this$0 = this$0;
		val$internalItem = audioItem;
	}
}
