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
		// Only error types -3 and -1 keep the input, as lastBadHtml; others are ignored.
		switch (errorType)
		{
			case -3:
				// Fall through
			case -1:
				radio.lastBadHtml = input;
				break;
			default:
				// Do nothing
		}
	}
}
