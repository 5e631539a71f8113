/*
 * Receives the metadata lookup result for one Radio229536 item. It clears pendingTask and
 * pendingItem, fills artist, album and year from the result or blanks them for null, and always
 * empties trackInfoShoutcast. It then resets the scroll and opens dialog 2 after removing dialog
 * 3.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229536TrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	final Radio229536 owner;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		// Title and description always come from the captured item. Only artist, album and year
		// come from the lookup.
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, these fields are blanked instead of keeping earlier values.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// The fields are filled and flagged as showing before dialog 2 opens.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Radio229536TrackInfoListener(Radio229536 owner, AudioItem audioItem) {
		super();
		this.owner = owner;
		item = audioItem;
	}
}
