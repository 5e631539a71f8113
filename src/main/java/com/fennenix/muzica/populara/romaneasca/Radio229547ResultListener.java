/*
 * Downloader callback tied to one Radio229547 screen and one AudioItem, both fixed at
 * construction, so every callback reports for the item the download was started for; onResult()
 * passes the result and that item to the screen's showTrackInfo().
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229547ResultListener implements Downloader.ResultListener {

    final Radio229547 outer;
    final AudioItem item;
    Radio229547ResultListener(Radio229547 radio, AudioItem audioItem) {
		super();
		outer = radio;
		item = audioItem;
	}

    @Override
    final public void onResult(final LoadResult result) {
    	outer.showTrackInfo(item, result);
    }
    
    @Override
    final public void onError(final String message, int errorCode) {
    	// Only error codes ERROR_NOT_A_STATUS_PAGE and ERROR_NO_CONNECTION keep the message in lastBadHtml. Other errors are ignored.
    	if (errorCode == Downloader.ERROR_NOT_A_STATUS_PAGE || errorCode == Downloader.ERROR_NO_CONNECTION) {
    		outer.lastBadHtml = message;
    	}
    }
}
