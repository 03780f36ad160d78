/*
 * Robolectric base class for the app tests. Before each test it starts a local HTTP server on the
 * api_url port. The server records every request path and answers with a per-test override or a
 * file under stubs/api. After each test the activity is closed and the server stopped. Helpers
 * start MainActivity, poll until a condition holds while draining the main looper, collect the
 * text of a view tree, and find a showing dialog by class.
 */
package com.app.ral;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.app.devlib.app.App;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Thread-safe collections, because the server thread writes them while the test thread reads
     * them.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final Map<String, String> answers = new ConcurrentHashMap<>();
    HttpServer api;
    ActivityController<MainActivity> controller;

    @Before
    public void startApi() throws Exception {
        // Only the port of api_url is used, and the server listens on all local addresses.
        api = HttpServer.create(new InetSocketAddress(URI.create(App.config.getProperty("api_url")).getPort()), 0);
        api.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // An override for the exact path wins. Otherwise a request for /box/list, for example,
            // is served from the file stubs/api/box/list.
            byte[] body = answers.containsKey(path) ? answers.get(path).getBytes() : Files.readAllBytes(Paths.get("stubs/api" + path));
            // Every answer has HTTP status 200, so failures can only be expressed through the code
            // field of the JSON body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
    }

    @After
    public void stopAll() {
        controller.close();
        api.stop(0);
    }

    MainActivity start() {
        // setup drives the activity through create, start and resume, launched with the app's own
        // launcher intent.
        controller = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        return controller.get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 seconds. Each round idles the main looper so
        // that callbacks posted by SystemBiz can run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
        // The extra 300 ms and the final idle let work that follows the awaited event finish
        // before the test checks more state.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    ViewPager pager() {
        return controller.get().findViewById(R.id.viewpager);
    }

    String pages() {
        return texts(pager());
    }

    static String texts(View view) {
        // Walks the tree depth-first: each TextView adds its text and a newline, then its children
        // follow in order. A Switch is a TextView, so its label counts too.
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    static <T extends Dialog> T shown(Class<T> type) {
        // Returns the first showing dialog of that type, or null if there is none.
        return type.cast(ShadowDialog.getShownDialogs().stream().filter(dialog -> type.isInstance(dialog) && dialog.isShowing()).findFirst().orElse(null));
    }
}
