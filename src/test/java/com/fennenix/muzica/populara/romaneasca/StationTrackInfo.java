/*
 * Holds the steps that station track-info tests share. A playlist file is written where the
 * station's manager saves it, so the station opens over a known stream and tagged file. Rows are
 * asked about through the context menu, and the test waits for the dialog that shows the title
 * field. The helpers lean on StationHost to open the station and to pump until things happen.
 */
package com.fennenix.muzica.populara.romaneasca;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Steps the stations' track-info tests share: a saved playlist, and the context menu. */
final class StationTrackInfo {
    /**
     * The URL names no port, so the proxy selector sends it direct and not to the stub; its tags
     * come from the shadow retriever.
     */
    static final String FILE = "http://localhost/hora.mp3";

    private StationTrackInfo() {
    }

    /** A live stream on a port nobody listens on. */
    static String deadStream() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort() + "/stream";
        }
    }

    /**
     * Opens the station from the launcher over the playlist file its manager saved earlier: the
     * stream, then the remote file FILE ("Hora", described "Veche").
     */
    static <A extends Activity> A openWithSavedPlaylist(StationHost host, Class<A> station, String stream) throws Exception {
        // Row 0 is the given stream titled "Live" and row 1 is FILE, titled "Hora" with
        // description "Veche". The name is written under the file name the manager uses, so the
        // station reads it and does not expand the default playlist.
        String json = "{\"id\":\"" + station.getName() + "\",\"name\":\"" + station.getSimpleName()
                + "\",\"items\":[{\"uri\":\"" + stream + "\",\"type\":\"stream\",\"title\":\"Live\"},"
                + "{\"uri\":\"" + FILE + "\",\"type\":\"file\",\"title\":\"Hora\",\"description\":\"Veche\"}]}";
        try (FileOutputStream out = host.app.openFileOutput(station.getSimpleName() + "_playlist.json", 0)) {
            out.write(json.getBytes("UTF-8"));
        }
        A activity = host.openFromLauncher(station).get();
        host.until(() -> host.player.isPlaying());
        return activity;
    }

    /** Asks for the track info of a row from its context menu. */
    static void request(Activity station, int position) {
        // The item id carries the row position, and group 6 is the track-info entry.
        RoboMenuItem trackInfo = new RoboMenuItem(position);
        trackInfo.setGroupId(6);
        station.onContextItemSelected(trackInfo);
    }

    /** The track-info dialog once it shows. */
    static Dialog shown(StationHost host) throws Exception {
        // The latest dialog may still be the progress dialog, so the wait also needs the title
        // field that only the info dialog holds.
        host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Title, artist, album, year and description the dialog shows for a tagged remote file. */
    static List<String> ofTaggedFile(StationHost host, Class<? extends Activity> station) throws Exception {
        addMetadata(FILE, METADATA_KEY_ARTIST, "Taraful");
        addMetadata(FILE, METADATA_KEY_ALBUM, "Hore");
        addMetadata(FILE, METADATA_KEY_YEAR, "1999");
        // The dead stream keeps row 0 off the stub; row 1, the file, is the one asked about.
        request(openWithSavedPlaylist(host, station, deadStream()), 1);
        Dialog info = shown(host);
        List<String> shown = new ArrayList<>();
        for (int id : asList(R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text)) {
            shown.add(text(info, id));
        }
        return shown;
    }
}
