/*
 * Receives the outcome of a Downloader fetch for one AudioItem on behalf of a Radio229552 screen.
 * A result goes to owner.showTrackInfo() together with the item captured at construction. An error
 * keeps its text in owner.lastBadHtml only for the two codes handled in onError().
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229552ResultListener
	implements Downloader.ResultListener
{
	final Radio229552 owner;

	final AudioItem item;

	Radio229552ResultListener(Radio229552 radio229552, AudioItem audioitem)
	{
		owner = radio229552;
		item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult)
	{
		owner.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only the error codes ERROR_NO_CONNECTION and ERROR_NOT_A_STATUS_PAGE keep the received text
		switch(i)
		{
		case Downloader.ERROR_NO_CONNECTION:
		case Downloader.ERROR_NOT_A_STATUS_PAGE:
			owner.lastBadHtml = s;
			return;

		case -2:
		default:
			return;
		}
	}
}
