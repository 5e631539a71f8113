/*
 * Applies a TrackInfo lookup result for one AudioItem to a Radio229691 screen. It removes dialog 3
 * and clears trackInfoTask and trackInfoItem. It then copies artist, album and year from the
 * result, takes title and description from the item, blanks the shoutcast field, resets the scroll
 * to 0 and opens dialog 2.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229691TrackInfoListener implements TrackInfoListener {
  final Radio229691 radio;
  final AudioItem item;

  Radio229691TrackInfoListener(Radio229691 radio, AudioItem audioItem) {
    this.radio = radio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year so that values from an earlier track are not
    // shown.
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    // All fields are set before showDialog(2) so the dialog is built from this track's values.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
