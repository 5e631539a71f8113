/*
 * Bridges a Downloader's callbacks to one AudioItem on a Radio229548. A successful LoadResult goes
 * to showTrackInfo together with the item. Connection errors and non-status-page errors store the
 * failing URL in lastBadHtml.
 */
package com.fennenix.muzica.populara.romaneasca;

final class ItemListener implements Downloader.ResultListener {
	
	final Radio229548 radio;
	
	final AudioItem item;
	
	ItemListener(final Radio229548 radio, final AudioItem item) {
		this.radio=radio;
		this.item=item;
	}
	
	@Override
	public final void onResult(final LoadResult result) {
		radio.showTrackInfo(this.item,result);
	}
	
	@Override
	public final void onError(final String url, final int extraStatus) {
		// Only statuses ERROR_NOT_A_STATUS_PAGE and ERROR_NO_CONNECTION are recorded; others are ignored.
		switch (extraStatus) {
			case Downloader.ERROR_NOT_A_STATUS_PAGE :
				{
					// The URL is stored the same way for both recorded statuses, so the radio sees
					// only the last failing URL, not which error it was.
					radio.lastBadHtml=url;
				}
				break;
			case Downloader.ERROR_NO_CONNECTION :
				{
					radio.lastBadHtml=url;
				}
				break;
		}
	}
	
}
