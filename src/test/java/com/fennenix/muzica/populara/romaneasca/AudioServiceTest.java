/*
 * Plays fake stream URIs through the audio service by calling onStartCommand directly with
 * transport intents, then checks its local broadcasts, notification and playlist position. The
 * media player shadow is told each URI is a track of LENGTH ms. Idling the main looper for
 * simulated time therefore advances playback, ends tracks and fires scheduled errors without real
 * audio. Each test builds a fresh service and a Broadcasts recorder, and send idles the main
 * looper after each intent so posted state changes are recorded before the asserts.
 */
package com.fennenix.muzica.populara.romaneasca;

import static com.fennenix.muzica.populara.romaneasca.PlaylistTest.STATION;
import static com.fennenix.muzica.populara.romaneasca.PlaylistTest.streams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/** The player, driven by the intents a station sends it; the media is registered as a host would play it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String A = "http://localhost:8000/a";
    private static final String B = "http://localhost:8000/b";
    /**
     * Track length in simulated milliseconds, used both to register the media and to play a whole
     * track.
     */
    private static final int LENGTH = 5000;

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private AudioService service;

    @Before
    public void setUp() {
        for (String uri : new String[] {A, B}) {
            // Without registered media info the shadow player cannot prepare the URI; each track
            // lasts LENGTH ms and prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        broadcasts = new Broadcasts(AudioService.STATE_CHANGED_BROADCAST, AudioService.POSITION_CHANGED_BROADCAST,
                AudioService.NOW_PLAYING_TEXT_CHANGED_BROADCAST, AudioService.TRACK_CHANGED_BROADCAST,
                AudioService.ERROR_BROADCAST);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        // Called directly instead of through a controller, always with start id 1.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastState() {
        return broadcasts.last(AudioService.STATE_CHANGED_BROADCAST).getStringExtra(AudioService.EXTRA_STATE);
    }

    private String nowPlaying() {
        return broadcasts.last(AudioService.NOW_PLAYING_TEXT_CHANGED_BROADCAST)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
    }

    @Test
    public void transportIntentsChangeStateAndBroadcast() {
        // Binding with ACTION_START is expected to return the ServiceBinder.
        assertTrue(service.onBind(new Intent(AudioService.ACTION_START)) instanceof ServiceBinder);
        Playlist playlist = streams(A, B);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"),
                broadcasts.extras(AudioService.STATE_CHANGED_BROADCAST, AudioService.EXTRA_STATE));
        assertEquals("Track 0", nowPlaying());
        assertTrue(broadcasts.last(AudioService.TRACK_CHANGED_BROADCAST) != null);
        // The foreground notification's content intent must reopen the station screen, marked as
        // coming from the notification.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(STATION, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // One simulated second of playback, so the position broadcast should read exactly 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, broadcasts.last(AudioService.POSITION_CHANGED_BROADCAST)
                .getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        send(service.getPlayAction(), 0);                // the paused track resumes
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"),
                broadcasts.extras(AudioService.STATE_CHANGED_BROADCAST, AudioService.EXTRA_STATE));
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", nowPlaying());
        assertEquals("Playing", lastState());
        send(service.getPreviousAction(), -1);
        assertEquals("Track 0", nowPlaying());
        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        // After stop the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfTrackPlaysTheNextThenStopsAtTheEnd() {
        Playlist playlist = streams(A, B);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // One track length of simulated time ends track 0 and playback moves on to track 1; a
        // second length ends the last track, which leaves the service stopped and the index at -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void playerErrorsArriveAsErrorBroadcasts() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        // The error is scheduled 500 ms into playback, so idling 1000 ms passes it.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/dies"), failing);
        service.setPlaylist(streams("http://localhost:8000/dies"));
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(app.getString(R.string.player_error_playing, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0),
                broadcasts.last(AudioService.ERROR_BROADCAST).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals("Stopped", lastState());

        // addException makes setting this data source throw, which the test expects to be reported
        // as an opening error naming the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/gone"), new IOException("gone"));
        service.setPlaylist(streams("http://localhost:8000/gone"));
        send(service.getPlayAction(), 0);
        assertEquals(app.getString(R.string.player_error_opening, "Track 0"),
                broadcasts.last(AudioService.ERROR_BROADCAST).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void autoplayIntentLoadsItsPlaylistThenPlaysTheTrack() {
        // The service is expected to start the load intent wrapped in the PendingIntent first,
        // then play index 1 once the playlist arrives.
        Intent load = Radio229533_PlaylistManager.createLoadIntent(app, "Radio229533_playlist.json");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, STATION)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals(Radio229533_PlaylistManager.ACTION_LOAD, shadowOf(app).getNextStartedService().getAction());

        AudioService.onPlaylistLoaded(streams(A, B));    // as the manager reports it from its worker
        // Idling lets any work posted by the call run before the checks that index 1 is playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
