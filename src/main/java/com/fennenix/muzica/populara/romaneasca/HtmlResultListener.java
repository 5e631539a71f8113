package com.fennenix.muzica.populara.romaneasca;

final class HtmlResultListener implements Downloader.ResultListener {
	
	final Radio229551 radio;
	final AudioItem item;
	
	HtmlResultListener(Radio229551 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult htmlLoadResult) {
		radio.showTrackInfo(item, htmlLoadResult);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes ERROR_NOT_A_STATUS_PAGE and ERROR_NO_CONNECTION record the url in lastBadHtml; every other code is ignored.
		switch (errorCode) {
		case Downloader.ERROR_NOT_A_STATUS_PAGE:
		case Downloader.ERROR_NO_CONNECTION:
			// remember the url that failed
			radio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
