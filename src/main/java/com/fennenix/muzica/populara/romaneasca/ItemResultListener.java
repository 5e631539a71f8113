package com.fennenix.muzica.populara.romaneasca;

final class ItemResultListener implements Downloader.ResultListener
{
	final Radio229544 owner;
	final AudioItem item;
	
	ItemResultListener(Radio229544 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		owner.trackInfoCallback.handleResults(item, result);
	}

	/**
	 * Only statuses ERROR_NO_CONNECTION and ERROR_NOT_A_STATUS_PAGE record the URL on the owner; every other status is ignored.
	 */
	@Override
	public final void onError(String baseUrl, int status)
	{
		switch(status)
		{
			case Downloader.ERROR_NO_CONNECTION:
			case Downloader.ERROR_NOT_A_STATUS_PAGE:
				owner.lastBadHtml = baseUrl;
				break;
	
		}
	}
}
