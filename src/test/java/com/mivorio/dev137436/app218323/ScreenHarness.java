/*
 * Builds one real AudioService per harness and registers its binder, so the screen's bind to
 * AudioService gets that instance; AsyncTasks run inline and every MediaPlayer source reports a
 * 60-second duration. The screens under test only start service intents. runStarted drains
 * Robolectric's started-service queue, idling the main looper between intents, and sends player
 * actions to the bound service and manager jobs to fresh IntentService instances. start combines
 * activity setup with a check of the jobs it started. close must run after each test to stop
 * playback, reset DataSource and stop the optional status-page server; the static helpers look up
 * rows, text and menus.
 */
package com.mivorio.dev137436.app218323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * What the player-screen tests share: a real AudioService bound for the screen, the service intents
 * the screen starts run as the system would, a stream server's status page on 127.0.0.1, and
 * look-ups of the screen's views.
 */
final class ScreenHarness {

    /**
     * The package prefix that the app's action and preference names are built on.
     */
    static final String P = "com.mivorio.dev137436.app218323";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    /** The screen's playlist manager, whose jobs runStarted runs; null for a screen with a fixed list. */
    private final Class<? extends IntentService> manager;
    /**
     * Set by serveStatusPage; a test that stops it early sets it to null, so close does not stop
     * it a second time.
     */
    HttpServer server;
    /**
     * Counts every request to /7.html, whatever the response.
     */
    final AtomicInteger pageRequests = new AtomicInteger();

    ScreenHarness(Class<? extends IntentService> manager) {
        this.manager = manager;
        // MediaInfo(60000, 0) gives every data source a 60000 ms duration and no preparation
        // delay, so prepare completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // AsyncTasks run on the calling thread when executed, so a lookup finishes inside the
        // click that started it; a test can swap in another executor to hold them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for AudioService now receives this service's binder, made from an
        // ACTION_START intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(AudioService.ACTION_START)));
    }

    /** Stops the player and the status-page server. */
    void close() {
        audio.stopPlayback();
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    static void idle() {
        // Runs main-looper work that is due within 50 ms; work delayed longer stays pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Runs what the screen started, as the system would: each player action on the bound
     * AudioService, each job of the screen's manager on a manager service. Returns the actions in order.
     */
    List<String> runStarted() {
        List<String> actions = new ArrayList<>();
        // Idles first so intents that handlers posted are already in the queue.
        idle();
        // The queue is polled after every idle, so intents started while one is handled are taken
        // in the same call; the loop ends when the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (AudioService.ACTION_START.equals(i.getAction())) {
                continue; // the bind intent: the service reads it in onBind
            }
            // Every action except the bind intent is recorded, including those for components that
            // are neither the service nor the manager, which are recorded but not run.
            actions.add(i.getAction());
            String name = i.getComponent().getClassName();
            if (AudioService.class.getName().equals(name)) {
                // Delivered with flags 0 and start id 1 each time.
                audio.onStartCommand(i, 0, 1);
            } else if (manager != null && manager.getName().equals(name)) {
                handle(manager, i);
            }
        }
        return actions;
    }

    /** Runs an IntentService's job on a new instance of it, as its worker thread would. */
    static void handle(Class<? extends IntentService> type, Intent intent) {
        // A new instance handles each job, so jobs share state only through what the service
        // itself persists.
        IntentService service = Robolectric.buildIntentService(type, intent).create().get();
        try {
            // onHandleIntent is protected, so it is looked up on IntentService and called by
            // reflection; the call still dispatches to the subclass's override.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (InvocationTargetException e) {
            // Unwraps the job's own exception so a RuntimeException surfaces unchanged and
            // anything else as an AssertionError.
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen as the launcher does and checks the manager jobs it started. */
    <T extends Activity> ActivityController<T> start(Class<T> screen, String... expectedJobs) {
        // setup takes the activity through create, start and resume; the jobs started by then are
        // run and compared, so the returned activity has already received their results.
        ActivityController<T> c = Robolectric.buildActivity(screen).setup();
        assertEquals(Arrays.asList(expectedJobs), runStarted());
        return c;
    }

    /** Serves a stream server's status page at /7.html (null: 503); returns the stream's address there. */
    String serveStatusPage(String page) throws IOException {
        // Port 0 lets the system choose a free port, which the returned address reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            // String.valueOf(null) is "null", so a null page sends the body "null" with status
            // 503.
            byte[] body = String.valueOf(page).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The address shares the status page's host and port; /live itself has no handler on this
        // server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    static PlaylistAdapter adapter(Activity a) {
        return (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    static View row(Activity a, int index) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Measuring and laying out at 480x800 makes the RecyclerView create its visible children,
        // without which getChildAt returns null; the index counts visible children, so it matches
        // the adapter position only while the list is at the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    /** The options menu the screen built on its toolbar. */
    static Menu optionsMenu(MivorioActivity a) {
        // Idles so that menu work posted to the looper is done before the toolbar's menu is read.
        idle();
        return a.toolbar.getMenu();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static String dialogText(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks Track info, the first item of its context menu. */
    static MenuItem pickTrackInfo(Activity a, int index) {
        // Builds the same context menu that a long press on the row would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, index).createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(a.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        assertTrue(a.onContextItemSelected(item));
        return item;
    }
}
