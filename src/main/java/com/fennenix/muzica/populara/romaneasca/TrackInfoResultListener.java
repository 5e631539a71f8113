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
     * Only statuses ERROR_NOT_A_STATUS_PAGE and ERROR_NO_CONNECTION keep the HTML on owner.lastBadHtml. Every other status is ignored,
     * and the fall-through into the empty default is harmless.
     */
    @Override
    public final void onError(String trackInfoHtml, int status) {
        switch (status) {
        case Downloader.ERROR_NOT_A_STATUS_PAGE:
        case Downloader.ERROR_NO_CONNECTION:
          owner.lastBadHtml = trackInfoHtml;
        default:
      }
    }
    
  }
