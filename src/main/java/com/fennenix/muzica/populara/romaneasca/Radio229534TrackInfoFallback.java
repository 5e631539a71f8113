/*
 * Runnable for Radio229534 that ends the pending lookup by clearing infoTask and trackInfoItem. It
 * then opens track info dialog 2 in place of progress dialog 3, showing only the item's title and
 * description and starting the scroll at 0.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio229534TrackInfoFallback
  implements Runnable
{
  final Radio229534 owner;
  final AudioItem item;
  
  Radio229534TrackInfoFallback(Radio229534 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Used when no track info is available. Only the item's title and description are shown.
    this.owner.removeDialog(3);
    this.owner.infoTask = null;
    this.owner.trackInfoItem = null;
    this.owner.trackTitle = this.item.title;
    // Cleared so that fields from an earlier track do not show.
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
