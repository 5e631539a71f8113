/*
 * Callback for the Downloader that fetches a live stream's status page for one Radio229536 item.
 * Success hands the LoadResult and that item to showTrackInfo. Failures other than no connection
 * and not a status page leave lastBadHtml unchanged.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229536ResultListener implements Downloader.ResultListener {

	final AudioItem item;
	final Radio229536 owner;
	
	@Override
	public final void onError(String errorStr, int statusCode)
	{
		switch(statusCode)
		{
		case Downloader.ERROR_NO_CONNECTION: // fall through
		// Only status codes ERROR_NO_CONNECTION and ERROR_NOT_A_STATUS_PAGE keep the error text. Other codes are ignored here.
		case Downloader.ERROR_NOT_A_STATUS_PAGE:
			owner.lastBadHtml = errorStr;
			break;
		}
	}

	@Override
	public final void onResult(LoadResult result)
	{
		// The result is shown for the item captured when this listener was created.
		owner.showTrackInfo(item, result);
	}

	Radio229536ResultListener(Radio229536 owner, AudioItem audioItem)
	{
		super();
		this.owner = owner;
		item = audioItem;
	}
}
