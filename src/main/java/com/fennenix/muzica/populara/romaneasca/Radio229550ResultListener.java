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
    	// Codes -3 and -1 both keep the page text for later use. Any other code is ignored.
    	if(code == -3) {
    		activity.lastBadHtml = html;
    	} else if (code == -1) {
    		activity.lastBadHtml = html;
    	}
    }
}
