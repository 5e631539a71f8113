/*
 * Receives the outcome of the Downloader started for one Radio229534 live-stream item. A result
 * goes to showTrackInfo together with that item, and the html of a no-connection or
 * not-a-status-page error is remembered in lastBadHtml.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229534ResultListener
  implements Downloader.ResultListener
{
  final Radio229534 owner;
  final AudioItem item;
  
  Radio229534ResultListener(Radio229534 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes ERROR_NOT_A_STATUS_PAGE and ERROR_NO_CONNECTION keep the returned html. Other errors are ignored.
    if (code != Downloader.ERROR_NOT_A_STATUS_PAGE && code != Downloader.ERROR_NO_CONNECTION) {
      return;
    }
    this.owner.lastBadHtml = html;
  }
  
  @Override
  public final void onResult(LoadResult loadResult)
  {
    // Passes the result on together with the item that started the fetch.
    this.owner.showTrackInfo(this.item, loadResult);
  }
}
