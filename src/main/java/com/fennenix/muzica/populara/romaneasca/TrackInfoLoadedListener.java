/*
 * Receives fetched track info and copies its artist, album and year onto the owner, or empty
 * strings when the info is null. Title and description come from the item, the pending task is
 * cleared, and dialog 3 is replaced with dialog 2.
 */
package com.fennenix.muzica.populara.romaneasca;

final class TrackInfoLoadedListener implements TrackInfoListener {
    
    private final AudioItem item;
    private final Radio229540 owner;
    
    TrackInfoLoadedListener(Radio229540 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      owner.removeDialog(3);
      owner.infoTask = null;
      owner.trackInfoItem = null;
      owner.trackTitle = item.title;
      // A null TrackInfo is treated as a lookup with no details, giving the same blank fields that
      // EmptyTrackInfoTask sets.
      if (trackInfo != null) {
        owner.trackArtist = trackInfo.artist;
        owner.trackAlbum = trackInfo.album;
        owner.trackYear = trackInfo.year;
      } else {
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
      }
      owner.trackShoutcast = "";
      owner.trackDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
    
  }
