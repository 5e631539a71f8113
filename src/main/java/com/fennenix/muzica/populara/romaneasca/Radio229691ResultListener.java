/*
 * Receives a Downloader outcome for one AudioItem on behalf of a Radio229691 screen. A result is
 * passed to radio.showTrackInfo() with the captured item. An error's text is stored in
 * radio.lastBadHtml for two codes only.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229691ResultListener implements Downloader.ResultListener {
  final Radio229691 radio;
  final AudioItem item;

  Radio229691ResultListener(Radio229691 radio, AudioItem audioItem) {
    this.radio = radio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(LoadResult result) {
    this.radio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code) {
    // Only codes ERROR_NOT_A_STATUS_PAGE and ERROR_NO_CONNECTION keep the returned HTML in lastBadHtml. Other error codes are dropped.
    if ((code == Downloader.ERROR_NOT_A_STATUS_PAGE) || (code == Downloader.ERROR_NO_CONNECTION))
      this.radio.lastBadHtml = html;
  }
}
