/*
 * Resets the activity's track info state from one item: dialog 3 is removed, the pending task and
 * item are cleared, artist, album, year and shoutcast are blanked, and dialog 2 is shown.
 */
package com.fennenix.muzica.populara.romaneasca;

// Shows the track info dialog with only the item's title and description
final class Radio229550ResetRunnable implements Runnable {
    final Radio229550 activity;
    final AudioItem item;

    Radio229550ResetRunnable(
            Radio229550 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
    	activity.trackInfoTitle = item.title;
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
    	// Scroll offset restarts at 0 for every item shown.
    	activity.trackInfoScrollY = 0;
    	activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
