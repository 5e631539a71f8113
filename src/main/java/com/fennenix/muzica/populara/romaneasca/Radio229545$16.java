package com.fennenix.muzica.populara.romaneasca;

final class Radio229545$16 implements TrackInfoListener {
	final Radio229545 outer;
	final AudioItem item;

	Radio229545$16(Radio229545 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio229545.resetTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings rather than nulls. The shoutcast field is always
        // cleared.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio229545.refreshTrackInfoText(outer);
        // showingTrackInfo is set before updateTrackInfoViews, so the views see the flag.
        outer.showingTrackInfo = true;
        Radio229545.updateTrackInfoViews(outer);
        outer.showDialog(2);
	}
}
