/*
 * Routes a Downloader result for one AudioItem back to a Radio229543, keeping the item so
 * showTrackInfo receives the item this request was made for. On failure, the page text is kept
 * only for the two codes named below.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229543ResultListener implements Downloader.ResultListener {
	final Radio229543 outer;

	Radio229543ResultListener(Radio229543 outer, AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void onResult(LoadResult result) {
		// The captured item is passed along because the LoadResult alone is not tied to an item
		// here.
		outer.showTrackInfo(item, result);
	}

	/**
	 * Keeps the page only for result codes ERROR_NOT_A_STATUS_PAGE and ERROR_NO_CONNECTION; any other code leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String html, int resultCode) {
		switch (resultCode) {
		case Downloader.ERROR_NOT_A_STATUS_PAGE:
		case Downloader.ERROR_NO_CONNECTION:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
