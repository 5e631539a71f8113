package com.fennenix.muzica.populara.romaneasca;

final class TrackInfoResultListener implements Downloader.ResultListener {
  
    private final AudioItem item;
    private final Radio229540 owner;
    
    TrackInfoResultListener(Radio229540 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }
    
    @Override
    public final void onResult(LoadResult loadResult) {
      owner.showTrackInfo(item, loadResult);
    }
    
    /**
     * Only statuses -3 and -1 keep the HTML on owner.lastBadHtml. Every other status is ignored,
     * and the fall-through into the empty default is harmless.
     */
    @Override
    public final void onError(String trackInfoHtml, int status) {
        switch (status) {
        case -3:
        case -1:
          owner.lastBadHtml = trackInfoHtml;
        default:
      }
    }
    
  }
