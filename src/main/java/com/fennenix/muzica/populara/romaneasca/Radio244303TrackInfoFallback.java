/*
 * Runnable that shows track info built from the AudioItem alone: it removes dialog 3 and clears
 * earlier state, blanks artist, album, year and shoutcast, copies title and description, then
 * opens dialog 2.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio244303TrackInfoFallback implements Runnable {

    final Radio244303 radio;
    final AudioItem item;

    Radio244303TrackInfoFallback(Radio244303 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.dismissLoadingDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.applyTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
