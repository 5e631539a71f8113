/*
 * Fills the owner's track-info fields from the audio item alone, with artist, album, year and
 * shoutcast set to empty strings. It then clears the pending info task and item and replaces
 * dialog 3 with dialog 2.
 */
package com.fennenix.muzica.populara.romaneasca;

final class EmptyTrackInfoTask implements Runnable {
    
    private final AudioItem item;
    private final Radio229540 owner;
    
    EmptyTrackInfoTask(Radio229540 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }
    
    @Override
    public final void run() {
      owner.removeDialog(3);
      owner.infoTask = null;
      owner.trackInfoItem = null;
      // Title and description are the only values taken from the item, because no fetched track
      // info is available here.
      owner.trackTitle = item.title;
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
      owner.trackShoutcast = "";
      owner.trackDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
    
  }
