package com.fennenix.muzica.populara.romaneasca;

/**
 * Forwards item info results to the radio and records the URL of failed lookups.
 */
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
		// Only statuses -3 and -1 are recorded; others are ignored.
		switch (extraStatus) {
			case -3 :
				{
					radio.lastBadHtml=url;
				}
				break;
			case -1 :
				{
					radio.lastBadHtml=url;
				}
				break;
		}
	}
	
}
