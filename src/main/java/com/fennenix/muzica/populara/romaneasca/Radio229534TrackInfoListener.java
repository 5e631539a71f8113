/*
 * Handles a metadata lookup result for one Radio229534 item. It clears infoTask and trackInfoItem
 * so a later cancel finds no running lookup. It takes artist, album and year from the result,
 * title and description from the captured item, empties trackShoutcast and resets the scroll, then
 * sets showingTrackInfo before opening dialog 2.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229534TrackInfoListener
  implements TrackInfoListener
{
  final Radio229534 owner;
  final AudioItem item;
  
  Radio229534TrackInfoListener(Radio229534 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this.owner.removeDialog(3);
    this.owner.infoTask = null;
    this.owner.trackInfoItem = null;
    this.owner.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackYear = trackInfo.year;
    }
    else
    {
      // A null trackInfo clears these fields, so no values from an earlier track remain.
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
