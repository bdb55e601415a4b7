package com.zalralor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The test host's part: the stub content server on the port config.json names, serving a copy of
 * the sample content, and the main looper run until the app's background work has answered.
 */
public class Host {

    /** The served copy of the sample content; null when a server was already running there. */
    public static File content;
    private static boolean started;

    public static void startServer() throws IOException {
        if (started) {
            return;
        }
        started = true;
        Path source = new File("stubs/server/content").toPath();
        Path copy = Files.createTempDirectory("content");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, copy.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        try {
            new ContentServer(copy.toFile()).start(ContentServer.DEFAULT_PORT);
            content = copy.toFile();
        } catch (java.net.BindException e) {
            System.out.println("Using the content server already running on " + ContentServer.DEFAULT_PORT);
        }
    }

    public static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            Thread.sleep(50);
        }
    }
}
