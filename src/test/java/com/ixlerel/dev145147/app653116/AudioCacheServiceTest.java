/*
 * Drives the audio cache through AudioCacheService against a loopback HTTP server, acting as the
 * system by running each worker service the cache starts and collecting the local broadcasts that
 * the cache and its workers send. Each test binds a service and sends it start commands. It then
 * calls runStartedServices until no worker is left, and checks the newest matching broadcast, the
 * cache item's state and the file on disk. The slow.mp3 handler and the named pipes hold a
 * download, load or save in mid-stream, so a cancel or destroy lands while the worker is busy. Two
 * latches tie the server thread to the test thread, and tearDown releases the second one so a held
 * handler does not outlive its test.
 */
package com.ixlerel.dev145147.app653116;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The audio cache through AudioCacheService, with the system's part for its worker services done here. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix for every action and extra name the tests build; it ends in a dot so suffixes such as
     * extra.FROM_URI append directly, and workerActions cuts exactly its length off.
     */
    private static final String PACKAGE = "com.ixlerel.dev145147.app653116.";
    /**
     * Body for a.mp3 and for each half of slow.mp3; the tests compare file lengths against its
     * length, never its content.
     */
    private static final byte[] AUDIO = "not really audio, but bytes to keep".getBytes(StandardCharsets.UTF_8);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in arrival order; last and workerActions read it, and
     * tests clear it between rounds.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down by the slow.mp3 handler once the first half of its body is flushed, so the test
     * knows the downloader is mid-transfer before it cancels.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the slow.mp3 handler before its second half; the cancel test releases it, and tearDown
     * releases it again so the server thread never sits out its five-second wait.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Loopback URL with the port the server picked, ending in a slash so names like a.mp3 append
     * directly.
     */
    private String base;
    /** What the server answers with for a.mp3, page.mp3 and gone.mp3. */
    private volatile byte[] served = AUDIO;

    @Before
    public void setUp() throws IOException {
        // The device's part: external storage, where the cache lives, is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the OS choose a free port, read back below to build base; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> answer(exchange, 200, "audio/mpeg"));
        // Status 200 but a text/html type, so the error test shows the type alone makes a download
        // fail.
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html"));
        // A 404 with an audio type covers the status check on its own.
        server.createContext("/gone.mp3", exchange -> answer(exchange, 404, "audio/mpeg"));
        // Announces twice AUDIO's length but sends one half, signals slowStarted, then waits for
        // slowRelease or five seconds before the rest, keeping the downloader blocked mid-read.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length * 2);
            exchange.getResponseBody().write(AUDIO);
            exchange.getResponseBody().flush();
            slowStarted.countDown();
            try {
                slowRelease.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // Every category an intent carries must be in the filter, so adding DEFAULT lets
        // broadcasts that carry it still match.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + name);
        }
        // Worker-service actions, which workerActions keeps apart from the cache's own.
        for (String name : new String[]{"AudioCacheLoader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.ERROR",
                "AudioCacheUpdater.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.SAVED"}) {
            filter.addAction(PACKAGE + name);
        }
        // LocalBroadcastManager delivers through the main looper, so broadcasts reach the list
        // only after that looper is idled, as runStartedServices and workerActions do.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a slow.mp3 handler that is still waiting, then stops the server with no grace
        // delay.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Sends served with the given status and Content-Type; served is read fresh on each request,
     * so a test that swaps it changes the next answer.
     */
    private void answer(HttpExchange exchange, int code, String type) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, served.length);
        exchange.getResponseBody().write(served);
        exchange.close();
    }

    /**
     * Creates the service and reaches it through its own binder, the way a bound client does,
     * returning the instance the binder refers to.
     */
    private AudioCacheService bound() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) created.onBind(new Intent());
        return binder.serviceReference.get();
    }

    /** Runs each worker service the cache started, as the system would, until none is left. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Quiet rounds give file deletes, which run in the background, time to report.
        for (int quiet = 0; quiet < 20; quiet++) {
            // Idles the main looper first, so pending broadcasts and posted work run and may start
            // more workers.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric records startService calls instead of running them, and each recorded
            // intent is taken from that queue once.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null) {
                Class<? extends IntentService> worker =
                        (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
                // Runs the worker's intent handling on the test thread, as IntentService would on
                // its own thread.
                Robolectric.buildIntentService(worker, started).create().handleIntent();
                // Resetting the count means the loop ends only after about twenty rounds in a row,
                // some 200 ms of sleeps, find nothing started; a worker that starts another keeps
                // it going.
                quiet = 0;
            } else {
                Thread.sleep(10);
            }
        }
    }

    /**
     * Newest broadcast whose action is the cache action of that name, or null when none came;
     * worker actions never match here.
     */
    private Intent last(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(PACKAGE + "AudioCache.broadcast." + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** The worker services' own broadcasts, in order, without the package. */
    private List<String> workerActions() {
        // Idles first, so broadcasts still queued on the main looper are counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // The trailing dot matters: AudioCacheLoader and AudioCacheUpdater also begin with
            // AudioCache, and only the dot keeps their actions out of the skip.
            if (!broadcast.getAction().startsWith(PACKAGE + "AudioCache.")) {
                actions.add(broadcast.getAction().substring(PACKAGE.length()));
            }
        }
        return actions;
    }

    /** A cache file that holds the worker reading or writing it until the test takes its other end: a named pipe. */
    private File pipe(String name) throws Exception {
        // The tests pass this bare name to the loader and updater, which must open this same path
        // for the pipe to hold them.
        File file = context.getFileStreamPath(name);
        file.getParentFile().mkdirs();
        // Clears any leftover file, since mkfifo fails on an existing path and the assertion below
        // would then fail.
        file.delete();
        // Needs an mkfifo command on the host; opening a FIFO blocks until its other end is
        // opened, and reads and writes then wait on the peer, which keeps the worker mid-load or
        // mid-save.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    /** Runs the work on a thread of its own, as the worker service's thread, keeping what it throws. */
    private Thread worker(Runnable work, Throwable[] thrown) {
        // Catching Throwable lets the test assert on it after join, since an exception on another
        // thread would not fail the test by itself.
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        // A daemon thread cannot keep the JVM alive if a pipe end is never opened and the worker
        // stays blocked.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void start(AudioCacheService service, String action, String extra, String value) {
        // Every command uses flags 0 and start id 1, with the action and extra names built from
        // PACKAGE.
        service.onStartCommand(new Intent(PACKAGE + "AudioCache.action." + action).putExtra(PACKAGE + "extra." + extra, value), 0, 1);
    }

    @Test
    public void downloadKeepsTheFileUntilItIsDeleted() throws Exception {
        AudioCacheService service = bound();
        String url = base + "a.mp3";
        start(service, "DOWNLOAD", "FROM_URI", url);
        runStartedServices();

        // TO_PATH in the DOWNLOADED broadcast is where the file landed; the checks below want it
        // under the cache directory and holding all of AUDIO's bytes.
        Intent downloaded = last("DOWNLOADED");
        File file = new File(downloaded.getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertTrue(file.getPath().startsWith(service.getCacheDirectory()));
        assertEquals(AUDIO.length, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(service.isCached(url));

        // A second DOWNLOAD of a cached URL is answered with ALREADY_IN_CACHE rather than a fetch.
        start(service, "DOWNLOAD", "FROM_URI", url);
        runStartedServices();
        assertEquals(url, last("ALREADY_IN_CACHE").getStringExtra(PACKAGE + "extra.FROM_URI"));
        // No download runs, so no download notification stays up.
        assertTrue(shadowOf(service).isForegroundStopped());

        // With OVERWRITE, the file is fetched again.
        served = "newer bytes of the same track".getBytes(StandardCharsets.UTF_8);
        service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.DOWNLOAD").putExtra(PACKAGE + "extra.FROM_URI", url)
                .putExtra(PACKAGE + "extra.OVERWRITE", true), 0, 1);
        runStartedServices();
        // served changed, so a length matching the new bytes proves the file was rewritten and not
        // kept.
        assertEquals(served.length, file.length());

        // DELETE must remove both the file and the entry; the delete reports from the background,
        // which is what runStartedServices' quiet rounds wait for.
        start(service, "DELETE", "FROM_URI", url);
        runStartedServices();
        assertEquals(file.getPath(), last("DELETED").getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void aPageOrAMissingFileIsAnErrorAndLeavesNoFile() throws Exception {
        AudioCacheService service = bound();
        // Both must fail, page.mp3 for its text/html type and gone.mp3 for its 404; the FILE extra
        // names the URL and no partial file may stay at getFilePath.
        for (String name : new String[]{"page.mp3", "gone.mp3"}) {
            // Cleared each round, so the ERROR found belongs to this URL.
            broadcasts.clear();
            start(service, "DOWNLOAD", "FROM_URI", base + name);
            runStartedServices();
            assertTrue(last("ERROR").getStringExtra(PACKAGE + "extra.FILE").contains(name));
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(base + name).state);
            assertFalse(new File(service.getFilePath(base + name)).exists());
        }
    }

    @Test
    public void aSavedIndexComesBackInAFreshService() throws Exception {
        AudioCacheService service = bound();
        String url = base + "a.mp3";
        start(service, "DOWNLOAD", "FROM_URI", url);
        runStartedServices();
        start(service, "SAVE_CACHE", "FILENAME", "cache.json");
        runStartedServices();
        assertEquals("cache.json", last("SAVED").getStringExtra(PACKAGE + "extra.FILENAME"));

        // A fresh process holds no maps in memory.
        AudioCacheService.registerCacheMap("cache.json", null);
        AudioCacheService fresh = bound();
        assertFalse(fresh.isCached(url));
        // The loaded entries show up only after runStartedServices runs the work this call
        // started.
        fresh.setCurrentFile("cache.json");
        runStartedServices();
        assertEquals("cache.json", last("LOADED").getStringExtra(PACKAGE + "extra.FILENAME"));
        assertTrue(fresh.isCached(url));
    }

    @Test
    public void aCancelledDownloadReportsCancelled() throws Exception {
        AudioCacheService service = bound();
        String url = base + "slow.mp3";
        // download returns true once the URL is queued; the test takes the started FileDownloader
        // intent itself, rather than through runStartedServices, so the download runs on a thread
        // of its own.
        assertTrue(service.download(url));
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Waits until half the body is flushed, so the cancel below meets a running transfer.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        // A cancel for another download changes nothing when the queue hands it on.
        Intent other = new Intent(PACKAGE + "FileDownloader.action.CANCEL").putExtra(PACKAGE + "extra.FROM_URI", base + "other.mp3");
        // A cancel reaches the worker through onStartCommand, and the queue later hands the same
        // intent to onHandleIntent; for a URL other than the running one, neither step may touch
        // the download.
        downloader.onStartCommand(other, 0, 2);
        downloader.onHandleIntent(other);

        // cancelDownload starts a CANCEL for FileDownloader, which the test feeds to the running
        // instance's onStartCommand, as the system would deliver it to the live service.
        service.cancelDownload(url);
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 3);
        // Releasing the server lets the blocked read return, so the worker sees the cancel and
        // finishes; join waits up to five seconds.
        slowRelease.countDown();
        worker.join(5000);
        runStartedServices();

        // A cancelled download must leave state CANCELLED, a CANCELLED status broadcast and no
        // partial file.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(PACKAGE + "extra.STATUS"));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void aLoaderStoppedMidLoadReportsCancelledAndACancelIsNoLoad() throws Exception {
        File pipe = pipe("held.json");
        Intent load = new Intent(context, AudioCacheLoader.class).putExtra(PACKAGE + "extra.FILENAME", "held.json");
        IntentServiceController<AudioCacheLoader> loader = Robolectric.buildIntentService(AudioCacheLoader.class, load).create();
        Throwable[] thrown = new Throwable[1];
        // onHandleIntent blocks opening the pipe for reading until the writer below opens it.
        Thread thread = worker(() -> loader.get().onHandleIntent(load), thrown);
        try (FileOutputStream feed = new FileOutputStream(pipe)) {
            // The loader has the file open when the service goes away.
            loader.destroy();
            // The bytes, a valid empty index, arrive only after destroy, so the read finishes once
            // the service is gone and must report CANCELLED rather than a load.
            feed.write("{\"items\":[]}".getBytes(StandardCharsets.UTF_8));
        }
        thread.join(5000);
        // No exception escaped the worker thread.
        assertNull(thrown[0]);

        // A CANCEL that the queue hands on is no request; one with no file name is an ERROR.
        loader.get().onHandleIntent(new Intent(PACKAGE + "AudioCacheLoader.action.CANCEL"));
        loader.get().onHandleIntent(new Intent(context, AudioCacheLoader.class));
        // Exactly these two worker broadcasts, in order: CANCELLED from the destroyed load and
        // ERROR from the intent without a file name; the handed-on CANCEL adds nothing.
        assertEquals(List.of("AudioCacheLoader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.ERROR"), workerActions());
    }

    @Test
    public void anUpdateCancelledMidLoadOrMidSaveReportsCancelled() throws Exception {
        // An index far larger than a pipe holds, so the save waits on the test's reading.
        StringBuilder index = new StringBuilder("{\"items\":[");
        // Each item carries a path of 2500 characters, so 800 items make about 2 MB, far beyond
        // what a pipe buffers.
        for (int i = 0; i < 800; i++) {
            index.append(i == 0 ? "" : ",").append("{\"key\":\"k").append(i).append("\",\"state\":\"DOWNLOADED\",\"filePath\":\"")
                    .append("/x".repeat(1250)).append("\",\"fileName\":\"f\",\"complete\":true,\"size\":1}");
        }
        byte[] saved = index.append("]}").toString().getBytes(StandardCharsets.UTF_8);
        // The first round cancels while the updater still waits for the index to read; the second
        // feeds the whole index so the updater reaches its save, then cancels while that save
        // waits on the test's reading.
        for (boolean midSave : new boolean[]{false, true}) {
            broadcasts.clear();
            File pipe = pipe("index.json");
            Intent update = new Intent(PACKAGE + "AudioCacheUpdater.action.SET_DOWNLOADED", null, context, AudioCacheUpdater.class)
                    .putExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME", "index.json")
                    .putExtra(PACKAGE + "extra.KEY", base + "a.mp3").putExtra(PACKAGE + "extra.PATH", "/a.mp3");
            IntentServiceController<AudioCacheUpdater> updater = Robolectric.buildIntentService(AudioCacheUpdater.class, update).create();
            // A CANCEL through onStartCommand, then destroy, as the system would deliver a cancel
            // and then stop the service.
            Runnable cancel = () -> {
                updater.get().onStartCommand(new Intent(PACKAGE + "AudioCacheUpdater.action.CANCEL"), 0, 2);
                updater.destroy();
            };
            Throwable[] thrown = new Throwable[1];
            Thread thread = worker(() -> updater.get().onHandleIntent(update), thrown);
            // Opening for writing blocks until the updater opens the pipe to read, so in the first
            // round the cancel lands with the load in progress.
            try (FileOutputStream feed = new FileOutputStream(pipe)) {
                if (midSave) {
                    feed.write(saved);
                } else {
                    cancel.run();
                }
            }
            if (midSave) {
                // Reopening the pipe for reading meets the updater's write end, and the save
                // blocks once the pipe fills, so the cancel runs mid-save.
                try (FileInputStream written = new FileInputStream(pipe)) {
                    cancel.run();
                    // Reading to the end yields more bytes than were fed in, so the save keeps
                    // writing while the test drains it, yet only CANCELLED may be reported.
                    assertTrue(new BufferedInputStream(written).readAllBytes().length > saved.length);
                }
            }
            thread.join(5000);
            assertNull(thrown[0]);
            assertEquals(List.of("AudioCacheUpdater.broadcast.CANCELLED"), workerActions());
        }
    }
}
