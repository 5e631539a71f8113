/*
 * Sends a Downloader result for one AudioItem to a Radio229546's showTrackInfo. On failure, the
 * html is kept in lastBadHtml only when the error code is one of the two tested in onError.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229546ResultListener implements Downloader.ResultListener {
	final Radio229546 radio;
	final AudioItem item;
	
	Radio229546ResultListener(Radio229546 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(LoadResult r) {
		// The item held from construction is what ties this result to the track it was requested
		// for.
		radio.showTrackInfo(item, r);
	}
	@Override
	public final void onError(String html, int errorCode) {
		// keep the html only for error codes ERROR_NOT_A_STATUS_PAGE and ERROR_NO_CONNECTION
		if ((errorCode == Downloader.ERROR_NOT_A_STATUS_PAGE) || (errorCode == Downloader.ERROR_NO_CONNECTION)) {
			radio.lastBadHtml = html;
		}
	}
}
