/*
 * Runnable that ends a track info lookup on a Radio229537 and shows dialog 2 built only from the
 * captured AudioItem. It first removes dialog 3, ends the lookup and discards the earlier dialog,
 * then writes every trackInfo field and sets showingTrackInfo before calling showDialog(2).
 */
package com.fennenix.muzica.populara.romaneasca;

/* Synthetic class */
final class Radio229537TrackInfoFallback implements Runnable
{
	final AudioItem item;
	final Radio229537 outer;
	
	Radio229537TrackInfoFallback(Radio229537 radio, AudioItem audioItem)
	{
		super();
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// This shows the same fallback as a null result in the track info listener.
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		// Here the earlier dialog is discarded before the fields are written; the listener
		// discards it after them, but both do so before showDialog(2).
		outer.discardTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		// Fields are blanked so values from a previous track do not show.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		// The flag is already true by the time showDialog(2) is called.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
