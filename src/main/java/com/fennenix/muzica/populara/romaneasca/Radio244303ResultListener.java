/*
 * Passes a Downloader result for one AudioItem to the owning Radio244303 so it can show track
 * info; on error it keeps the response body in radio.lastBadHtml for two statuses and discards it
 * for all others.
 */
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
		// Only statuses ERROR_NOT_A_STATUS_PAGE and ERROR_NO_CONNECTION keep the response content in lastBadHtml; others are ignored.
		switch (status) {
        case Downloader.ERROR_NOT_A_STATUS_PAGE:
        case Downloader.ERROR_NO_CONNECTION:
            radio.lastBadHtml = content;
            break;
        default:
		}
	}

}
