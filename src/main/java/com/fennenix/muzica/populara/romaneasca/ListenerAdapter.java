package com.fennenix.muzica.populara.romaneasca;

/**
 * Passes track lookup results on to the radio screen.
 */
final class ListenerAdapter implements Downloader.ResultListener {
	final AudioItem item;
	final Radio229538 radio;
	
	ListenerAdapter(Radio229538 radio,AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String msg, int code) {
		// Only codes ERROR_NOT_A_STATUS_PAGE and ERROR_NO_CONNECTION keep the message as lastBadHtml. Other errors are dropped.
		if (code == Downloader.ERROR_NOT_A_STATUS_PAGE || code == Downloader.ERROR_NO_CONNECTION) {
			radio.lastBadHtml = msg;
		}
	}
}
