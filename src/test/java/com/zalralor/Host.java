/*
 * Test helpers shared across test classes. startServer, once per process, copies the sample
 * content to a temporary directory and serves it there, and the tests that change content edit
 * that copy. idleUntil runs the main looper in 50 ms steps until a condition holds. openTrack,
 * counter and actionButton build on it to reach the detail screen and its action panel.
 */
package com.zalralor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.zalralor.app_93314.R;
import com.zalralor.devpackage.music.MusicDetailActivity;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The test host's part: the stub content server on the port config.json names, serving a copy of
 * the sample content, and the main looper run until the app's background work has answered.
 */
public class Host {

    /** The served copy of the sample content; null when a server was already running there. */
    public static File content;
    /**
     * Static, so later test classes in the same process reuse the first server.
     */
    private static boolean started;

    public static void startServer() throws IOException {
        if (started) {
            return;
        }
        started = true;
        Path source = new File("stubs/server/content").toPath();
        Path copy = Files.createTempDirectory("content");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists each directory before its contents, so every parent directory
            // exists in the copy before its files are copied.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, copy.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        try {
            // A BindException means the port is taken; the tests then use that server, and content
            // stays null.
            new ContentServer(copy.toFile()).start(ContentServer.DEFAULT_PORT);
            content = copy.toFile();
        } catch (java.net.BindException e) {
            System.out.println("Using the content server already running on " + ContentServer.DEFAULT_PORT);
        }
    }

    public static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The clock moves on too, so that layout passes and animations run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Checked after each idle, so the condition gets at least one pass even with a zero
            // timeout.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an error, which ends the loop.
                fail("Timed out waiting");
            }
            // Real time passes as well, so background threads such as the server's can make
            // progress.
            Thread.sleep(50);
        }
    }

    /** A GET on the content server, as another client sees it. */
    public static String get(String path) throws IOException {
        try (InputStream in = new URL("http://127.0.0.1:" + ContentServer.DEFAULT_PORT + "/" + path).openStream()) {
            // Reads the whole body and decodes it as UTF-8.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * MusicDetailActivity as the player notification opens it, once its detail and blurred header
     * have loaded: Glide's loads are shared across the tests of a process, and one left running
     * when its test ends would never answer the next test's load of the same image.
     */
    public static MusicDetailActivity openTrack(String guid, String song, String artist) throws Exception {
        startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicDetailActivity.class)
                .putExtra("guid", guid).putExtra("song", song).putExtra("artist", artist);
        // setup takes the activity through creation to a resumed, visible state.
        MusicDetailActivity activity = Robolectric.buildActivity(MusicDetailActivity.class, intent).setup().get();
        idleUntil(() -> activity.findViewById(R.id.gradient_layout).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.appbar).getBackground() instanceof GlideDrawable, 10000);
        return activity;
    }

    /** The counter an action button shows, empty while it is hidden. */
    public static String counter(ViewGroup button) {
        // Relies on ActionButton's child order: the label is at index 0 and the counter at index
        // 1.
        TextView counter = (TextView) button.getChildAt(1);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    /** The action panel's button for that type (SHARE, FAVORITE, LIKE or COMMENT). */
    public static ViewGroup actionButton(Activity activity, String type) {
        ViewGroup panel = activity.findViewById(R.id.action_panel);
        for (int i = 0; i < panel.getChildCount(); i++) {
            // Matches ActionButton's content description, which is the name of its type.
            if (type.contentEquals(panel.getChildAt(i).getContentDescription())) {
                return (ViewGroup) panel.getChildAt(i);
            }
        }
        // Null when the panel has no button of that type.
        return null;
    }
}
