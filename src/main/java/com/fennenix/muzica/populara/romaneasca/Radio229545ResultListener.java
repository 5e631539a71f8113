/*
 * Passes a Downloader result for one AudioItem to a Radio229545's showTrackInfo. On error, the
 * html is kept in lastBadHtml only for the two codes handled in onError.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229545ResultListener implements Downloader.ResultListener {
	final Radio229545 outer; final AudioItem item;

	Radio229545ResultListener(Radio229545 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult result) {
	    // The item given to the constructor goes along with the result so both reach showTrackInfo
	    // together.
	    outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
	    // Only codes ERROR_NOT_A_STATUS_PAGE and ERROR_NO_CONNECTION keep the html in lastBadHtml. Other codes are ignored.
	    switch (code) {
	    case Downloader.ERROR_NOT_A_STATUS_PAGE:
	    case Downloader.ERROR_NO_CONNECTION:
	    	outer.lastBadHtml = html;
	    }
	}
}
