package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import static com.alvilia.djtemollaekstrabassofflineterpopulerbonus.CacheItem.CacheItemStatus.CANCELLED;
import static com.alvilia.djtemollaekstrabassofflineterpopulerbonus.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.alvilia.djtemollaekstrabassofflineterpopulerbonus.CacheItem.CacheItemStatus.ERROR;
import static com.alvilia.djtemollaekstrabassofflineterpopulerbonus.CacheItem.CacheItemStatus.QUEUED;
import static com.alvilia.djtemollaekstrabassofflineterpopulerbonus.CacheItem.CacheItemStatus.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The cache jobs, sent to AudioCacheService as Android delivers intents, or called as a bound client does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioCacheServiceTest.NetworkUp.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.";
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    /** The test machine may have no network but loopback, where the test's server listens. */
    @Implements(NetworkChecker.class)
    public static class NetworkUp {
        @Implementation
        protected static boolean isAvailable() {
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceHost host = new ServiceHost();
    private HttpServer server;
    private final CountDownLatch streaming = new CountDownLatch(1);
    private String base;

    @Before
    public void start() throws IOException {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", SONG));
        server.createContext("/page.html", exchange -> respond(exchange, "text/html; charset=utf-8", SONG));
        server.createContext("/stream.mp3", exchange -> {
            streaming.countDown();
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    body.write(new byte[1024]);
                    body.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        // LocalBroadcastManager outlives the test: leave no receiver in it.
        service().onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private AudioCacheService service() {
        return host.service(AudioCacheService.class);
    }

    private void send(String action, String extra, String value) {
        app.startService(new Intent("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.action." + action,
                null, app, AudioCacheService.class).putExtra(EXTRA + extra, value));
        host.run();
    }

    /** The names of the broadcasts so far, status changes left out. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (!name.equals("STATUS_CHANGE")) {
                names.add(name);
            }
        }
        return names;
    }

    /** The last broadcast of that name. */
    private Intent last(String name) {
        for (int i = broadcasts.size() - 1; ; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + name)) {
                return broadcasts.get(i);
            }
        }
    }

    private boolean downloadNotificationShows() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadLandsInMusicFolderIsSavedAndThenServedFromCache() throws IOException {
        AudioCacheService service = service();
        service.selectFile("cache");
        host.run();
        broadcasts.clear();
        String uri = base + "/song.mp3";
        assertTrue(service.download(uri));
        assertTrue(downloadNotificationShows());
        assertEquals(app.getString(R.string.status_downloading), shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        // Queued: in the map, not yet cached.
        assertEquals(QUEUED, service.getItem(uri).status);
        assertTrue(service.isDownloaded(uri));
        assertFalse(service.hasItem(uri));

        host.run();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), names());
        String path = service.getItemPath(uri);
        assertTrue(path.startsWith(service.getCacheDirectory() + "/"));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.getItem(uri).pinned);
        assertTrue(service.hasItem(uri));
        assertEquals("song.mp3", service.getItemName(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(downloadNotificationShows());
        assertEquals("cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(app, "cache").isCached(uri));

        broadcasts.clear();
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), names());
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(downloadNotificationShows());
    }

    @Test
    public void refusedTypeOrFailedRequestIsAnError() {
        for (String uri : new String[] {base + "/page.html", base + "/missing.mp3"}) {
            send("DOWNLOAD", "FROM_URI", uri);
            assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith(uri + ": "));
            assertEquals(ERROR, service().getItem(uri).status);
            assertTrue(shadowOf(service()).isForegroundStopped());
        }
    }

    @Test
    public void cancelledDownloadsReleaseCountAndNotification() throws InterruptedException {
        AudioCacheService service = service();
        String running = base + "/stream.mp3";
        String queued = base + "/song.mp3";
        service.download(running);
        service.download(queued);
        // Android hands both to FileDownloader, and the first is under way before the cancels.
        FileDownloader downloader = host.service(FileDownloader.class);
        for (int id = 1; id <= 2; id++) {
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, id);
        }
        assertTrue(streaming.await(5, TimeUnit.SECONDS));
        service.cancelDownload(queued);
        service.cancelDownload(running);
        host.run();
        assertEquals(CANCELLED, service.getItem(running).status);
        assertEquals(CANCELLED, service.getItem(queued).status);
        assertEquals(Arrays.asList("DOWNLOADING"), names());
        assertFalse(new File(service.getItemPath(running)).exists() || new File(service.getItemPath(queued)).exists());
        // Both downloads were counted: the foreground ends once both are released.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(downloadNotificationShows());
    }

    @Test
    public void deleteRemovesDownloadedFileAndUnpins() {
        String uri = base + "/song.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        String path = service().getItemPath(uri);
        send("DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertEquals(uri, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service().getItem(uri).pinned);
        assertEquals(READY, service().getItem(uri).status);
        assertTrue(service().isDownloaded(uri));
        assertFalse(service().hasItem(uri));
    }

    @Test
    public void savedCacheLoadsBackInFreshProcess() {
        service().setItemStatus("http://h/a.mp3", DOWNLOADED);
        service().setItemPinned("http://h/a.mp3", true);
        send("SAVE_CACHE", "FILENAME", "saved");
        assertEquals(Arrays.asList("SAVED"), names());
        assertTrue(app.getFileStreamPath("saved").exists());

        service().onDestroy();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        host = new ServiceHost();
        broadcasts.clear();
        // Set before the first selection, and kept through the load.
        service().setItemStatus("http://h/b.mp3", QUEUED);
        service().selectFile("saved");
        host.run();
        assertEquals(Arrays.asList("LOADED"), names());
        assertTrue(service().hasItem("http://h/a.mp3"));
        assertTrue(service().isDownloaded("http://h/b.mp3"));
        send("LOAD_CACHE", "FILENAME", null);
        assertEquals(Arrays.asList("LOADED", "LOADED"), names());
        assertEquals("saved", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        send("LOAD_CACHE", "FILENAME", "missing");
        assertEquals("ERROR", names().get(2));
    }

    @Test
    public void changeWhileSaveIsInFlightIsSavedNextTime() throws IOException {
        IntentFilter saved = new IntentFilter("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheSaver.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        // Heard before the service hears it: the file is written, and a change comes before the reply.
        BroadcastReceiver change = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                service().setItemStatus("late", DOWNLOADED);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(change, saved);
        send("SAVE_CACHE", "FILENAME", "cache");
        LocalBroadcastManager.getInstance(app).unregisterReceiver(change);
        app.startService(new Intent("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.action.SAVE_CACHE", null,
                app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertTrue(AudioCacheMap.load(app, "cache").contains("late"));
    }

    @Test
    public void filesKeepTheirItemsApartAndRequestLoadMergesOnce() throws IOException {
        AudioCacheService service = service();
        AudioCacheMap a = new AudioCacheMap(8, null);
        a.setStatus("x", READY);
        AudioCacheService.registerCache("a", a);
        service.setItemStatus("p", READY);
        service.selectFile("a");
        service.selectFile("b");
        service.setItemStatus("y", READY);
        service.selectFile("a");
        host.run();
        // Only the first selection merged the map built before it.
        assertTrue(service.isDownloaded("x") && service.isDownloaded("p"));
        assertFalse(service.isDownloaded("y"));
        assertTrue(AudioCacheService.getCache("b").contains("y"));
        assertFalse(AudioCacheService.getCache("b").contains("p"));
        assertTrue(app.getFileStreamPath("a").exists() && app.getFileStreamPath("b").exists());

        AudioCacheMap c = new AudioCacheMap(8, null);
        c.setStatus("z", DOWNLOADED);
        c.save(app, "c");
        broadcasts.clear();
        service.requestLoad("c");
        host.run();
        assertEquals(Arrays.asList("LOADED"), names());
        assertTrue(service.isDownloaded("z") && service.isDownloaded("x"));
        assertEquals(DOWNLOADED, service.getItem("z").status);
        assertFalse(app.getFileStreamPath("c").exists());
        service.requestLoad("c");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForFileNoLongerCurrentIsRecordedThroughUpdater() throws IOException {
        AudioCacheService service = service();
        String uri = base + "/song.mp3";
        service.selectFile("old");
        service.download(uri);
        service.selectFile("new");
        host.run();
        assertTrue(names().contains("DOWNLOADED"));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap old = AudioCacheMap.load(app, "old");
        assertEquals(DOWNLOADED, old.getStatus(uri));
        assertTrue(old.isCached(uri));
        assertTrue(new File(old.getPath(uri)).exists());
        assertFalse(service.isDownloaded(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void itemSettersChangeItemAndStatusIsBroadcast() {
        AudioCacheService service = service();
        service.setItemStatus("k", ERROR);
        service.setItemProgress("k", 40);
        service.setItemPinned("k", true);
        host.run();
        assertEquals("ERROR", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertEquals(40, service.getItem("k").progress);
        assertTrue(service.getItem("k").pinned);
    }

    @Test
    public void mapPastItsSizeDropsEldestUnpinnedAndDeletesItsFile() throws IOException {
        File song = new File(AudioCacheMap.getDirectory(), "old.mp3");
        File folder = new File(AudioCacheMap.getDirectory(), "busy");
        folder.mkdirs();
        new FileOutputStream(song).close();
        new FileOutputStream(new File(folder, "in.mp3")).close();
        AudioCacheMap small = new AudioCacheMap(3, null);
        small.setPinned("kept", true);
        small.setPath("old", song.getPath());
        small.setPath("busy", folder.getPath());
        AudioCacheService.registerCache("small", small);
        AudioCacheService service = service();
        service.selectFile("small");
        service.setItemStatus("new", QUEUED);
        service.setItemStatus("newer", QUEUED);
        host.run();
        assertFalse(song.exists());
        assertTrue(service.hasItem("kept"));
        assertFalse(service.isDownloaded("old") || service.isDownloaded("busy"));
        assertEquals(Arrays.asList("DELETED", "ERROR"), names());
        assertEquals(song.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void mapMergesOnlyWhatItLacksAndReadsBackWhatItSaved() throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        String uri = "http://h/some%20song.mp3?x=1";
        map.setProgressAndStatus(uri, 40, CANCELLED);
        map.setPath(uri, map.createPath(uri));
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus(uri, DOWNLOADED);
        other.setStatus("other", DOWNLOADED);
        map.merge(other);
        assertEquals(CANCELLED, map.getStatus(uri));
        assertTrue(map.contains("other"));
        map.setPinned("other", true);

        map.save(app, "map");
        AudioCacheMap read = AudioCacheMap.load(app, "map");
        CacheItem item = read.getItem(uri);
        assertEquals(Arrays.asList("some song.mp3", map.getPath(uri), CANCELLED, 40, false),
                Arrays.asList(item.name, item.path, item.status, item.progress, item.pinned));
        assertTrue(read.isCached("other"));
    }
}
