package com.fennenix.muzica.populara.romaneasca;

final class Radio244303ResultListener implements Downloader.ResultListener {

    final Radio244303 radio;
    final AudioItem item;

    Radio244303ResultListener(Radio244303 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
	
	@Override public final void onResult(LoadResult result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override public final void onError(String content, int status) {
		// Only statuses -3 and -1 keep the response content in lastBadHtml; others are ignored.
		switch (status) {
        case -3:
        case -1:
            radio.lastBadHtml = content;
            break;
        default:
		}
	}

}
