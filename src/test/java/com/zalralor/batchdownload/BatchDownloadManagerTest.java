/*
 * Exercises the batch download end to end. Each test launches HomeActivity against the content
 * server and polls the notification text until the run finishes or shows as interrupted. It then
 * checks the finished flag in PreferenceManager, the images in the disk store and the manager's
 * log lines. NAME_ASCENDING puts the stop test last, after the complete run.
 */
package com.zalralor.batchdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.zalralor.Host;
import com.zalralor.app_93314.R;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.helpers.PreferenceManager;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * Each run goes through every section of the shipped config.json against the sample content, in
 * one process as the app does: the runs with a missing or an empty feed come before the complete
 * one, which must still set the flag.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BatchDownloadManagerTest {

    /**
     * Prefix of the image urls that the disk store is checked under.
     */
    private static final String BASE = "http://127.0.0.1:8093/";

    private final Application app = RuntimeEnvironment.getApplication();

    private String notificationText() {
        // Returns the first notification's text, or empty when none is shown; a notification
        // without text gives the string null.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return "";
    }

    private void startFromHomeAndWaitFor(int textId) throws Exception {
        Host.startServer();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Polls for up to two minutes, long enough for a whole run over every section.
        Host.idleUntil(() -> notificationText().equals(app.getString(textId)), 120000);
    }

    @Test
    public void fromTheStartEveryImageOfEverySectionIsStoredAndTheFlagSet() throws Exception {
        startFromHomeAndWaitFor(R.string.downloading_content_finished);
        // Key of the flag that a complete run sets.
        assertTrue(PreferenceManager.get().getBoolean("batchDownloadFinished"));
        // The third-level images (music and twitter details) are queued only when each reply finds
        // its transaction by id in the running level.
        String[] images = {"cat_ales_featured", "cat_ales", "cat_lagers", "music_header", "m1", "m2", "m3",
                "news_featured", "n1", "n2_tweet", "n2_avatar", "p1", "p2", "app_80x80", "bg_home"};
        for (String image : images) {
            assertTrue(image, DataAccess.isOnDisk(BASE + "images/" + image + ".png"));
        }
        // The large variant of m1 is not fetched by the run.
        assertFalse(DataAccess.isOnDisk(BASE + "images/m1_large.png"));
    }

    /** A whole run from the start, with m2's detail feed served as that body (missing when null). */
    private void runWithM2Detail(String body) throws Exception {
        Host.startServer();
        File detail = new File(Host.content, "music/detail/m2.json");
        // The original bytes are kept so that the finally block can restore the file for the tests
        // that follow.
        byte[] saved = Files.readAllBytes(detail.toPath());
        assertTrue(detail.delete());
        try {
            if (body != null) {
                // With a null body the file stays deleted.
                Files.write(detail.toPath(), body.getBytes("UTF-8"));
            }
            startFromHomeAndWaitFor(R.string.downloading_content_finished);
        } finally {
            Files.write(detail.toPath(), saved);
        }
    }

    @Test
    public void aMissingFeedIsRetriedOnceThenLeavesTheFlagUnset() throws Exception {
        runWithM2Detail(null);

        assertFalse(PreferenceManager.get().getBoolean("batchDownloadFinished"));
        String url = BASE + "music/detail/m2.json";
        // Counts exact log messages for that url; the test expects one retry and then one final
        // failure.
        long retries = ShadowLog.getLogsForTag(BatchDownloadManager.TAG).stream()
                .filter(log -> log.msg.equals("Retrying batch transaction: " + url)).count();
        long failures = ShadowLog.getLogsForTag(BatchDownloadManager.TAG).stream()
                .filter(log -> log.msg.equals("Batch transaction failed: " + url)).count();
        assertEquals(1, retries);
        assertEquals(1, failures);
        // The other tracks' details still led to their images.
        assertTrue(DataAccess.isOnDisk(BASE + "images/m3.png"));
    }

    @Test
    public void aDetailFeedWithNoRowsStillLetsTheRunFinish() throws Exception {
        // The finished notification must still appear, and m3's image must still be stored.
        runWithM2Detail("{\"data\": []}");
        assertTrue(DataAccess.isOnDisk(BASE + "images/m3.png"));
    }

    @Test
    public void stopDuringARunShowsInterruptedAndEndsTheRun() throws Exception {
        // Waits for the in-progress text, then lets half a second of real time pass so that
        // downloads are under way.
        startFromHomeAndWaitFor(R.string.downloading_all_content);
        Thread.sleep(500);

        BatchDownloadManager.get().stop();

        String interrupted = app.getString(R.string.downloading_content_interrupted);
        Host.idleUntil(() -> notificationText().equals(interrupted), 5000);
        // The runner thread ends without starting another level or showing the run as finished.
        Host.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().endsWith("->runnerThread.start()")), 10000);
        // Checked again after the thread has ended, so a late finished text would show up here.
        assertEquals(interrupted, notificationText());
        assertFalse(PreferenceManager.get().getBoolean("batchDownloadFinished"));
    }
}
