package com.fennenix.muzica.populara.romaneasca;

// Shows the loaded track info, or remembers the text of a failed load
final class Radio229550ResultListener implements Downloader.ResultListener {
    final Radio229550 activity;
    final AudioItem item;

    Radio229550ResultListener(
            Radio229550 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code) {
    	// Codes ERROR_NOT_A_STATUS_PAGE and ERROR_NO_CONNECTION both keep the page text for later use. Any other code is ignored.
    	if(code == Downloader.ERROR_NOT_A_STATUS_PAGE) {
    		activity.lastBadHtml = html;
    	} else if (code == Downloader.ERROR_NO_CONNECTION) {
    		activity.lastBadHtml = html;
    	}
    }
}
