/*
 * Forwards the result of a Downloader request for one AudioItem to a Radio229537, pairing that
 * result with the item it was made for. An error with one of two codes keeps the returned html in
 * the outer field lastBadHtml.
 */
package com.fennenix.muzica.populara.romaneasca;

/* Synthetic class */
final class Radio229537ResultListener implements Downloader.ResultListener
{
	/**
	 * The item is captured so the result can be matched to it.
	 */
	final AudioItem item;					 
	final Radio229537 outer;
     
	Radio229537ResultListener(Radio229537 radio, AudioItem audioItem)
	{
		super();
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void onResult(LoadResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int resultCode)
	{
		switch (resultCode)
		{
		// Any other code falls out of the switch and leaves lastBadHtml as it was.
		case Downloader.ERROR_NO_CONNECTION:
		case Downloader.ERROR_NOT_A_STATUS_PAGE:
			outer.lastBadHtml = html;
			break;
		}

	}
}
