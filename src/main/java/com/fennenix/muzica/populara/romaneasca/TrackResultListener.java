package com.fennenix.muzica.populara.romaneasca;

final class TrackResultListener implements Downloader.ResultListener {
	final Radio229539 radio;
	final AudioItem item;
	
	TrackResultListener(Radio229539 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		radio.showTrackInfo(item, result);
		
	}

	@Override
	public final void onError(String url, int status) {
		// Only statuses ERROR_NOT_A_STATUS_PAGE and ERROR_NO_CONNECTION record the URL in lastBadHtml; other error codes are ignored.
		if ( status == Downloader.ERROR_NOT_A_STATUS_PAGE || status == Downloader.ERROR_NO_CONNECTION) {
			radio.lastBadHtml = url;
		}			
	}
}
