/*
 * Robolectric tests of the music notification service, driven the way a user would drive it. Each
 * test starts the local content server, registers ShadowMediaPlayer media info for the three
 * sample streams, and taps a row of HomeActivity's list. It then builds the service from the start
 * intent that tap produced and sends it action intents through onStartCommand. Results are read
 * from the posted notification's big content view. Loading and playback partly run off the main
 * thread, so waiting both advances the main looper and sleeps in real time. tearDown destroys the
 * service that tapTrack created, so every test must call tapTrack first.
 */
package com.zalralor.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralor.Host;
import com.zalralor.app_93314.R;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.helpers.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerNotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MediaPlayerNotificationService> service;
    /**
     * Kept as a field so a test can schedule an error on it before the track is tapped; it is the
     * media info for m3 only.
     */
    private final ShadowMediaPlayer.MediaInfo failingTrack = new ShadowMediaPlayer.MediaInfo(60000, 100);

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        PreferenceManager.get().setBoolean("batchDownloadFinished", true);
        // The host's part: the device player's media info for each stream of the sample content.
        for (int i = 1; i <= 3; i++) {
            // Each stream gets a 60000 ms duration and a 100 ms preparation delay. List row r
            // plays m(r+1), so row 2, Night Train, is the failing track.
            ShadowMediaPlayer.MediaInfo info = i == 3 ? failingTrack : new ShadowMediaPlayer.MediaInfo(60000, 100);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8093/audio/m" + i + ".wav"), info);
        }
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** Taps a row of HomeActivity's music list and starts the service the tap asked for. */
    private void tapTrack(int row) throws Exception {
        // A fresh HomeActivity is built for every tap; its list fills from the server
        // asynchronously, so the method waits up to 10 s for the three rows.
        ListView list = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.list);
        Host.idleUntil(() -> list.getCount() == 3, 10000);
        shadowOf(list).performItemClick(row);
        // The item click only records a start request in Robolectric, so the service is built from
        // that recorded intent and started with flags 0 and start id 1.
        service = Robolectric.buildService(MediaPlayerNotificationService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle(300);
    }

    private void idle(long ms) throws InterruptedException {
        // Steps in 50 ms slices, each advancing the main looper's clock and sleeping the same real
        // time so that background work can progress. A time that is not a multiple of 50 rounds
        // up: 1500 gives 30 slices.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private void send(String action) throws InterruptedException {
        // Calls onStartCommand directly with start id 2 on the running service, then gives the
        // change 300 ms to reach the notification.
        service.get().onStartCommand(new Intent(action), 0, 2);
        idle(300);
    }

    private Notification notification() {
        // The notification is looked up under the id TAG.hashCode(); this gives null once it has
        // been cancelled or if it was never posted.
        return shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(MediaPlayerNotificationService.TAG.hashCode());
    }

    private View player() {
        // The remote views are inflated anew on every call, so each text() or shows() reads the
        // latest notification; with no notification, this throws.
        return notification().bigContentView.apply(app, null);
    }

    private String text(int id) {
        return ((TextView) player().findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return player().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aTappedTrackPlaysInTheNotificationWhoseButtonsDriveThePlayer() throws Exception {
        tapTrack(1);
        assertEquals("Paper Boats", text(R.id.track));
        assertEquals("Lena Vail", text(R.id.artist));
        assertEquals(true, shows(R.id.pause_button));
        assertEquals(false, shows(R.id.play_button));
        assertEquals(true, shows(R.id.next_button));
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MusicDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("m2", open.getStringExtra("guid"));
        assertEquals("Lena Vail", open.getStringExtra("artist"));
        assertEquals("Paper Boats", open.getStringExtra("song"));

        send(MediaPlayerNotificationService.ACTION_PAUSE);
        assertEquals(true, shows(R.id.play_button));
        assertEquals(false, shows(R.id.pause_button));

        // Next from m2 moves to m3, Night Train, and resumes playing, so the pause button is back.
        send(MediaPlayerNotificationService.ACTION_NEXT);
        assertEquals("Night Train", text(R.id.track));
        assertEquals(true, shows(R.id.pause_button));

        send(MediaPlayerNotificationService.ACTION_CANCEL);
        assertNull(notification());
        // A new MediaPlayerHelper sees that playback has stopped, so the playing state is shared
        // rather than kept per helper.
        assertFalse(new MediaPlayerHelper().isPlaying());
    }

    @Test
    public void aThumbnailThatLoadsAfterCancelPostsNoNotification() throws Exception {
        tapTrack(0);
        // Next's PLAYING starts the load of the next thumbnail, which answers only after cancel.
        service.get().onStartCommand(new Intent(MediaPlayerNotificationService.ACTION_NEXT), 0, 2);
        // Only 100 ms of looper time passes before a real-time wait with no looper idling.
        // Anything the thumbnail load posts back stays queued until send's idle, which runs after
        // the cancel has been handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(1000);
        send(MediaPlayerNotificationService.ACTION_CANCEL);
        assertNull(notification());
    }

    @Test
    public void playAndPauseAreIdempotent() throws Exception {
        tapTrack(0);
        // PLAY while already playing keeps playing, and the second PAUSE leaves the player paused
        // with the play button showing.
        send(MediaPlayerNotificationService.ACTION_PLAY);
        assertEquals(true, new MediaPlayerHelper().isPlaying());
        assertEquals(true, shows(R.id.pause_button));

        send(MediaPlayerNotificationService.ACTION_PAUSE);
        send(MediaPlayerNotificationService.ACTION_PAUSE);
        assertEquals(false, new MediaPlayerHelper().isPlaying());
        assertEquals(true, shows(R.id.play_button));
    }

    @Test
    public void withoutAMusicSectionTheNotificationOpensHome() throws Exception {
        tapTrack(0);
        // Changed after the first notification, so only the notification for the next track, m2
        // after m1, opens HomeActivity; it still carries the guid.
        PreferenceManager.get().setBoolean("has_music_section", false);
        send(MediaPlayerNotificationService.ACTION_NEXT);

        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("m2", open.getStringExtra("guid"));
    }

    @Test
    public void aOneTrackPlaylistHidesNext() throws Exception {
        tapTrack(0);
        // Replaces the playlist with just the current item at index 0, which leaves no next track.
        new MediaPlayerHelper().playPlaylist(java.util.Collections.singletonList(
                new MediaPlayerHelper().getCurrentPlayingItem()), 0);
        idle(300);
        assertEquals(false, shows(R.id.next_button));
        assertEquals("Morning Light", text(R.id.track));
    }

    @Test
    public void playbackFailingWithTheNetworkDownRemovesTheNotification() throws Exception {
        // Schedules an error with what 1 and extra 0 at 1000 ms into playback; this falls within
        // the 1500 ms idle that follows the network going down.
        failingTrack.scheduleErrorAtOffset(1000, 1, 0);
        tapTrack(2);
        assertEquals("Night Train", text(R.id.track));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        idle(1500);
        assertNull(notification());
    }
}
