/*
 * Test base for AudioCacheService. Before each test it registers a recorder for the service's
 * broadcast actions and creates the service with START. Tests pass commands straight to
 * onStartCommand. The app queues the helper services the service starts, and runStartedServices
 * takes them one by one and runs each on its own worker thread, polling until it stops itself.
 * Teardown destroys the service, unregisters the recorder, drops the registered maps for the three
 * file names the tests use so that no state carries over, and stops the HTTP server if one was
 * started.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Starts AudioCacheService as the host does, records what it broadcasts, runs the helper services
 * it starts, and serves songs from 127.0.0.1: a path ending in .html is served as an HTML page, a
 * path with "missing" is a 404, any other path is served as audio with the path as its bytes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    /**
     * Ends with a dot, so actions and extras are built by plain concatenation.
     */
    static final String PACKAGE = "com.MiraLor.SixNine.GOOBA.Offlinesong.";
    static final String EXTRA = PACKAGE + "extra.";
    static final String BROADCAST = PACKAGE + "AudioCache.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in order of arrival. JUnit makes a new instance for each test, so the list starts empty
     * in every test.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    HttpServer server;
    /**
     * Counted on the server's handler thread, and volatile so that the test thread sees the
     * current count.
     */
    volatile int requests;

    @Before
    public void startService() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "LOADED", "SAVED", "DELETED", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent filter matches only if every category of the intent is in the filter, so
        // broadcasts that carry CATEGORY_DEFAULT would otherwise be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class, command("START")).create();
        service = controller.get();
    }

    @After
    public void stopService() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The cache registry is static and outlives the service, so without this a later test
        // would find these maps already loaded.
        for (String name : new String[] {"a.cache", "b.cache", "old.cache"}) {
            AudioCacheService.putCache(name, null);
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Extras come in name/value pairs, and an odd count throws at extras[i + 1]. For example,
     * command("LOAD_CACHE", "FILENAME", "a.cache") builds action PACKAGE +
     * "AudioCache.action.LOAD_CACHE" with extra PACKAGE + "extra.FILENAME" set to "a.cache".
     */
    static Intent command(String action, String... extras) {
        Intent intent = new Intent(PACKAGE + "AudioCache.action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        return intent;
    }

    int send(Intent intent) {
        // Calls onStartCommand directly with flags 0 and startId 1, then idles the main looper so
        // that local broadcasts and posted work are delivered before the result is returned.
        int result = service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Matches on the full action and gives an empty list if nothing was sent.
     */
    List<Intent> sent(String action) {
        return broadcasts.stream()
                .filter(intent -> intent.getAction().equals(BROADCAST + action))
                .collect(Collectors.toList());
    }

    // What the cache file of that name in the app's files folder holds.
    AudioCacheMap read(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        map.load(app.getFileStreamPath(filename));
        return map;
    }

    // Waits for the helper services' threads and delivers what they post to the main thread.
    static void await(BooleanSupplier done) throws InterruptedException {
        // Gives the condition ten seconds, then fails with "timed out".
        long end = System.currentTimeMillis() + 10_000;
        // Idling once first lets a condition that posted work has already met return at once,
        // without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Runs the service that the intent starts as the host does, until it stops itself.
    static void run(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> type =
                (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends IntentService> helper =
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
        await(() -> shadowOf(helper.get()).isStoppedBySelf());
        helper.destroy();
        // Delivers what the helper posted while being destroyed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs each service started since, and those they start in turn, until none is left.
    void runStartedServices() throws Exception {
        // getNextStartedService removes the intent from the queue. Services that a helper starts
        // join the queue and are run by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
        }
    }

    String serve(String path) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port. The server is created on the first call and
            // reused for the rest of the test.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                requests++;
                String name = exchange.getRequestURI().getPath();
                byte[] body = name.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type",
                        name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The 404 still has a body: the path bytes, with the length given up front.
                exchange.sendResponseHeaders(name.contains("missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
