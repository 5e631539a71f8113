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
		// Only error codes -3 and -1 record the url in lastBadHtml; every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			// remember the url that failed
			radio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
