/*
 * Fills the Radio244303 track-info fields when a TrackInfo lookup finishes, then swaps dialog 3
 * for dialog 2. Title and description always come from the AudioItem, while artist, album and year
 * come from the result.
 */
package com.fennenix.muzica.populara.romaneasca;

final class Radio244303TrackInfoListener implements TrackInfoListener {

    final Radio244303 radio;
    final AudioItem item;

    Radio244303TrackInfoListener(Radio244303 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields blank, as the fallback
        // task does.
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.applyTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.dismissLoadingDialog();
        radio.showDialog(2);
    }

}
