/*
 * Base class for Robolectric tests that drive NabuActivity. Before each test it clears
 * PostRepository's repository field through reflection and installs a connected Wi-Fi network.
 * Tests call start to build and show the activity, and waitFor to poll a condition while advancing
 * the main looper, because loading runs on background threads. gridTitles, pageUrl and waitForPage
 * read the resulting grid and web page for assertions.
 */
package com.torvorio.nabu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.torvorio.nabu.tasks.Post;
import com.torvorio.nabu.tasks.PostRepository;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts NabuActivity as the app does, against the stand-in server, and waits for its background
 * work.
 */
public abstract class AppTestSupport {

    @Before
    public void resetProcess() throws Exception {
        // The repository is process-wide; each test is a fresh install.
        Field repository = PostRepository.class.getDeclaredField("repository");
        // Field.set needs access to the declared field, whatever its visibility.
        repository.setAccessible(true);
        // A null target only works on a static field; the null value drops the instance held for
        // the whole process.
        repository.set(null, null);
        // Every test starts online on Wi-Fi. A test that needs to be offline calls setNetwork(-1,
        // 0) after this.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
    }

    /** type -1: no network at all. */
    public static void setNetwork(int type, int subType) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes Connectivity report no network. Otherwise a connected
        // NetworkInfo of the given type and subtype is installed, e.g. setNetwork(TYPE_MOBILE,
        // NETWORK_TYPE_LTE) counts as fast.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
    }

    public static ActivityController<NabuActivity> start() {
        // setup() takes the activity through create, start and resume and makes it visible, and
        // idle() then runs the work it posted.
        ActivityController<NabuActivity> controller = Robolectric.buildActivity(NabuActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs the main-looper tasks due within the next 100 ms of simulated time, which delivers
        // results that background threads posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // A 20-second wall-clock limit. Each round idles the looper and then sleeps 20 ms so
        // background threads can make progress.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static List<String> gridTitles(NabuActivity activity) {
        GridView grid = activity.findViewById(R.id.gridview);
        List<String> titles = new ArrayList<>();
        // Before the grid has an adapter, the loop doesn't run and the list comes back empty.
        for (int i = 0; grid.getAdapter() != null && i < grid.getCount(); i++) {
            titles.add(((Post) grid.getItemAtPosition(i)).title);
        }
        return titles;
    }

    public static NabuActivity startWithServerPosts() {
        NabuActivity activity = start().get();
        // A "Demeter" title marks that the server's posts have reached the grid.
        waitFor("the server's posts", () -> gridTitles(activity).contains("Demeter"));
        return activity;
    }

    /** The URL loaded in the open page, or null. */
    public static String pageUrl(NabuActivity activity) {
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("webview");
        // Null until the fragment tagged "webview" exists and its view is a WebView. The URL comes
        // from Robolectric's WebView shadow, which records the last loadUrl.
        if (page == null || !(page.getView() instanceof WebView)) {
            return null;
        }
        return shadowOf((WebView) page.getView()).getLastLoadedUrl();
    }

    public static String waitForPage(NabuActivity activity, String path) {
        // Only the end of the URL is matched, so the caller passes a path such as
        // "/blauer-engel/index.html".
        waitFor("page " + path, () -> pageUrl(activity) != null && pageUrl(activity).endsWith(path));
        return pageUrl(activity);
    }
}
