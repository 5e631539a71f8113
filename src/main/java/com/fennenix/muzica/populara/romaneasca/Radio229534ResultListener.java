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
    // Only codes -3 and -1 keep the returned html. Other errors are ignored.
    if (code != -3 && code != -1) {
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
