package com.fennenix.muzica.populara.romaneasca;

/**
 * Fills the owner's track fields from the looked-up info and swaps dialog 3 for dialog 2.
 */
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
      Radio229540.access$5200(owner);
      owner.trackTitle = item.title;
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
      Radio229540.access$5000(owner);
      owner.showingTrackInfo = true;
      Radio229540.access$5400(owner);
      owner.showDialog(2);
    }
    
  }
