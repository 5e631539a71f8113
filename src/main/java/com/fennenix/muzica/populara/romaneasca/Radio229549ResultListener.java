/*
 * Links one Radio229549 lookup to its screen and AudioItem, both set once in the constructor, so
 * onResult() always passes showTrackInfo() the item the lookup began with.
 */
package com.fennenix.muzica.populara.romaneasca;

/**
 * Listener for receiving results from a {@link Downloader}
 */
final class Radio229549ResultListener
	implements Downloader.ResultListener
{
	final Radio229549 radio;
	final AudioItem item;
	
	Radio229549ResultListener(Radio229549 newRadio, AudioItem newItem)
	{
		radio = newRadio;
		item = newItem;
	}
	
	@Override
	public final void onResult(LoadResult result)
	{
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String input, int errorType)
	{
		// Only error types ERROR_NOT_A_STATUS_PAGE and ERROR_NO_CONNECTION keep the input, as lastBadHtml; others are ignored.
		switch (errorType)
		{
			case Downloader.ERROR_NOT_A_STATUS_PAGE:
				// Fall through
			case Downloader.ERROR_NO_CONNECTION:
				radio.lastBadHtml = input;
				break;
			default:
				// Do nothing
		}
	}
}
