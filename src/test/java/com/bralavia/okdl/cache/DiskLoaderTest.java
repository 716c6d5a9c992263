/*
 * Runs DiskLoader against a local HTTP server that serves one fixed 3000-byte body and counts
 * requests per path. Recorder and the loadImage lambdas capture what the loader reports. await
 * pumps the main looper so main-thread callbacks can fire. drain queues one more request and waits
 * for it, confirming that nothing earlier is still due. cachedLength reads the loader's
 * DiskLruCache entry by reflection.
 */
package com.bralavia.okdl.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bralavia.okdl.bean.ImageInfo;
import com.bralavia.okdl.utils.MD5Util;
import com.jakewharton.disklrucache.DiskLruCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DiskLoaderTest {
    private static final byte[] BODY = new byte[3000];
    /**
     * Counts are static and persist across tests, so each test requests its own paths.
     */
    private static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private static String base;

    /** Serves BODY on every path; /missing* answers 404, /slow* pauses after its first 1000 bytes. */
    @BeforeClass
    public static void startServer() throws IOException {
        new Random(7).nextBytes(BODY);
        // Port 0 lets the system choose a free port; base records the one that was chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, BODY.length);
                OutputStream out = exchange.getResponseBody();
                // For /slow paths the first 1000 bytes are flushed and the rest follow after 500
                // ms. This keeps a download in progress long enough to queue or cancel requests
                // behind it.
                int first = path.startsWith("/slow") ? 1000 : BODY.length;
                out.write(BODY, 0, first);
                out.flush();
                try {
                    Thread.sleep(first == BODY.length ? 0 : 500);
                } catch (InterruptedException ignored) {
                }
                out.write(BODY, first, BODY.length - first);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Before
    public void init() {
        // The loader is a singleton, so every test re-inits the same instance.
        DiskLoader.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /** Records what showImage reports; onLonding comes on the download thread. */
    static class Recorder implements ImageInfo.LoadCallBack {
        final List<String> progress = Collections.synchronizedList(new ArrayList<>());
        /**
         * onFinish runs when idleMainLooper drains the main looper on the test thread, so these
         * lists need no locking. Progress arrives from the download thread and does need it.
         */
        final List<byte[]> delivered = new ArrayList<>();
        final List<FileDescriptor> fds = new ArrayList<>();

        @Override
        public void onLonding(ImageInfo imageInfo, int count, int total) {
            progress.add(count + ":" + total);
        }

        @Override
        public void onFinish(ImageInfo imageInfo, FileDescriptor fd) {
            // The bytes are read while the callback runs, since the tests expect the descriptor to
            // be invalid afterwards.
            delivered.add(read(new FileInputStream(fd)));
            fds.add(fd);
        }
    }

    private static byte[] read(FileInputStream in) {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The loop polls for up to about 10 s, running posted main-thread work on each round so
        // onFinish can be delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The size that the cache recorded for url's entry when it was committed. */
    private static long cachedLength(String url) throws Exception {
        Field field = DiskLoader.class.getDeclaredField("mDiskLruCache");
        field.setAccessible(true);
        // The cache key is the MD5 of the URL, and getLength(0) gives the size of the entry's
        // first value.
        try (DiskLruCache.Snapshot snapshot = ((DiskLruCache) field.get(DiskLoader.getInstance())).get(MD5Util.MD5(url))) {
            return snapshot.getLength(0);
        }
    }

    /** Tasks run one after another, so once a later task has delivered, every earlier one has too. */
    private static void drain() throws InterruptedException {
        List<FileInputStream> got = new ArrayList<>();
        // /drain always answers 200 with the body, so the drain request cannot fail.
        DiskLoader.getInstance().loadImage(base + "/drain", (url, fis) -> got.add(fis));
        await(() -> !got.isEmpty());
    }

    @Test
    public void showImageDeliversDownloadThenCachedFile() throws Exception {
        String url = base + "/show.gif";
        Recorder recorder = new Recorder();
        // The empty URL must produce no delivery: only one is awaited here, and later exactly two
        // are counted after two real requests.
        DiskLoader.getInstance().showImage("", null, null, recorder);
        DiskLoader.getInstance().showImage(url, null, null, recorder);
        await(() -> recorder.delivered.size() == 1);
        assertArrayEquals(BODY, recorder.delivered.get(0));
        // The 3000-byte body is expected in 1024-byte steps, 1024, 2048, then 3000, each reported
        // against the content length 3000.
        assertEquals(Arrays.asList("3000:1024", "3000:2048", "3000:3000"), recorder.progress);
        assertEquals(BODY.length, cachedLength(url));
        assertFalse(recorder.fds.get(0).valid());

        // The repeat request must be answered from the cache. No new progress appears (still 3
        // entries), and the server sees /show.gif only once.
        DiskLoader.getInstance().showImage(url, null, null, recorder);
        await(() -> recorder.delivered.size() == 2);
        drain();
        assertArrayEquals(BODY, recorder.delivered.get(1));
        assertEquals(2, recorder.delivered.size());
        assertEquals(3, recorder.progress.size());
        assertEquals(1, (int) hits.get("/show.gif"));
    }

    @Test
    public void loadImageDeliversStreamOrNull() throws Exception {
        List<FileInputStream> got = new ArrayList<>();
        DiskLoader.getInstance().loadImage(base + "/load.png", (url, fis) -> got.add(fis));
        DiskLoader.getInstance().loadImage(base + "/missing.png", (url, fis) -> got.add(fis));
        await(() -> got.size() == 2);
        assertArrayEquals(BODY, read(got.get(0)));
        assertNull(got.get(1));
        assertEquals(BODY.length, cachedLength(base + "/load.png"));
    }

    @Test
    public void showImageSkipsUrlStillQueued() throws Exception {
        Recorder recorder = new Recorder();
        // /slow/a keeps the download busy, so both /b requests wait in the queue together. The
        // second is skipped, which gives two deliveries and not three.
        DiskLoader.getInstance().showImage(base + "/slow/a", null, null, recorder);
        DiskLoader.getInstance().showImage(base + "/b", null, null, recorder);
        DiskLoader.getInstance().showImage(base + "/b", null, null, recorder);
        await(() -> recorder.delivered.size() == 2);
        drain();
        assertEquals(2, recorder.delivered.size());
    }

    @Test
    public void clearTaskDropsCancelledTaskAndUrlCanBeAskedAgain() throws Exception {
        String url = base + "/slow/c";
        Recorder cancelled = new Recorder();
        Recorder again = new Recorder();
        DiskLoader.getInstance().showImage(url, null, null, cancelled);
        // Waiting for the first progress report ensures the cancelled download has started before
        // clearTask runs. Afterwards the same URL must load again, and the cancelled recorder must
        // get nothing.
        await(() -> !cancelled.progress.isEmpty());
        DiskLoader.getInstance().clearTask();
        DiskLoader.getInstance().showImage(url, null, null, again);
        await(() -> again.delivered.size() == 1);
        drain();
        assertArrayEquals(BODY, again.delivered.get(0));
        assertTrue(cancelled.delivered.isEmpty());
    }
}
