package com.fennenix.muzica.populara.romaneasca;

final class Radio229536ResultListener implements Downloader.ResultListener {

	final AudioItem val$internalItem;
	final Radio229536 this$0;
	
	@Override
	public final void onError(String errorStr, int statusCode)
	{
		switch(statusCode)
		{
		case Downloader.ERROR_NO_CONNECTION: // fall through
		// Only status codes ERROR_NO_CONNECTION and ERROR_NOT_A_STATUS_PAGE keep the error text. Other codes are ignored here.
		case Downloader.ERROR_NOT_A_STATUS_PAGE:
			this$0.lastBadHtml = errorStr;
			break;
		}
	}

	@Override
	public final void onResult(LoadResult result)
	{
		// The result is shown for the item captured when this listener was created.
		this$0.showTrackInfo(val$internalItem, result);
	}

	Radio229536ResultListener(Radio229536 this$0, AudioItem audioItem)
	{
		super();
		this.this$0 = this$0;
		val$internalItem = audioItem;
	}
}
