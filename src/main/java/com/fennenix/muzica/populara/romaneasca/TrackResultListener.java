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
		// Only statuses -3 and -1 record the URL in lastBadHtml; other error codes are ignored.
		if ( status == -3 || status == -1) {
			radio.lastBadHtml = url;
		}			
	}
}
