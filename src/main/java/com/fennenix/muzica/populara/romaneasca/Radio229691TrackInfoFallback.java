/*
 * Runnable that finishes a track-info lookup on a Radio229691 screen when there is no fetched
 * data. It closes dialog 3 and sets trackInfoTask and trackInfoItem to null. It then writes every
 * field from the captured item or as blank, resets trackInfoScrollY to 0 and opens dialog 2.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229691TrackInfoFallback implements Runnable {
  final Radio229691 radio;
  final AudioItem item;

  Radio229691TrackInfoFallback(Radio229691 radio, AudioItem audioItem) {
    this.radio = radio;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    // Fallback used when no track info is available. It shows dialog 2 with only the item's title
    // and description and clears the other fields.
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
