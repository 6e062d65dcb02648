/*
 * Shared setup for the app tests. One content server per JVM is started in the first setup and
 * kept afterwards. Before each test it is reset to the main sample config with a valid signature,
 * and the cached start page is dropped. Because WebViews do not render under Robolectric, idle()
 * drains the main looper and then calls onPageFinished once for each new loadDataWithBaseURL,
 * which drives the HtmlView finish path. waitFor, findText and tap poll through idle, so tests
 * wait on conditions rather than fixed delays.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.views.HtmlView;

import contentserver.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the content server and TroposphereActivity under Robolectric, the app's host here, and
 * plays the renderer's part: a WebView does not render here, so each page load is reported finished.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ContentServer server;
    protected ActivityController<TroposphereActivity> controller;
    protected TroposphereActivity activity;
    /**
     * Holds the last load object seen for each view. With identity comparison, a new load counts
     * as new even when its content equals the previous one.
     */
    private final Map<HtmlView, Object> rendered = new IdentityHashMap<>();

    @Before
    public void startServer() throws Exception {
        // The server is static, so it survives across tests and starts only once; later tests only
        // reset its settings.
        if (server == null) {
            server = new ContentServer(new File("stubs/content").getAbsoluteFile(), ContentServer.DEFAULT_PORT);
            server.start();
        }
        server.setConfig("app/6.6/config/main.json");
        server.setCorruptSignature(false);
        // Deleting the start page from WebCache keeps an earlier test's cached copy from being
        // used.
        WebCache.getInstance().delete(Config.getInitialUrl());
    }

    @After
    public void finish() {
        // Ends the activity's lifecycle so the next test starts with a fresh one; this is skipped
        // when the test never launched.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    protected TroposphereActivity launch() {
        // setup() drives create, start, resume and visible, so the activity is on screen when this
        // returns.
        controller = Robolectric.buildActivity(TroposphereActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches the app and waits for the start page's rows. */
    protected TroposphereActivity launchToStart() {
        launch();
        waitForText("Single-level hierarchy with sections");
        return activity;
    }

    protected NavigationManager navigation() {
        try {
            // The field is private, so it is read by reflection; if the field is renamed, this
            // throws IllegalStateException.
            java.lang.reflect.Field field = TroposphereActivity.class.getDeclaredField("navigationManager");
            field.setAccessible(true);
            return (NavigationManager) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Fake renders run after the looper drains, because loads are issued by tasks run there.
        // Any work their callbacks post is picked up by the next idle.
        renderPages();
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 15 seconds and checks after each idle, so a condition that
        // is already true returns after one idle.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws an AssertionError, such as "Timed out waiting for "Home"".
        fail("Timed out waiting for " + what);
    }

    protected TextView waitForText(String text) {
        waitFor("\"" + text + "\"", () -> findText(text) != null);
        return findText(text);
    }

    private void renderPages() {
        if (activity == null)
            return;
        for (View view : findViews(activity.getWindow().getDecorView(), v -> v instanceof HtmlView)) {
            HtmlView html = (HtmlView) view;
            ShadowWebView shadow = shadowOf(html);
            Object load = shadow.getLastLoadDataWithBaseURL();
            // A view with no client yet is skipped. Its load is not recorded, so it is tried again
            // on a later idle.
            if (load != null && rendered.get(html) != load && shadow.getWebViewClient() != null) {
                rendered.put(html, load);
                shadow.getWebViewClient().onPageFinished(html, shadow.getLastLoadDataWithBaseURL().baseUrl);
            }
        }
    }

    protected static List<View> findViews(View root, Predicate<View> predicate) {
        List<View> found = new ArrayList<>();
        // Pre-order: a group comes before its children, and the root itself can match.
        if (predicate.test(root))
            found.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++)
                found.addAll(findViews(group.getChildAt(i), predicate));
        }
        return found;
    }

    protected static boolean isShown(View view) {
        // A view counts as shown only if it and every View ancestor are VISIBLE. The walk stops at
        // the first parent that is not a View.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE)
                return false;
        }
        return true;
    }

    /** A shown TextView whose text is the given one. */
    protected TextView findText(String text) {
        for (View view : findViews(activity.getWindow().getDecorView(), v -> v instanceof TextView && isShown(v))) {
            // contentEquals needs the exact characters, so a partial match does not count; the
            // first match in tree order wins.
            if (text.contentEquals(((TextView) view).getText()))
                return (TextView) view;
        }
        return null;
    }

    /** Taps the list row that shows the given text. */
    protected void tap(String text) {
        TextView label = waitForText(text);
        View row = label;
        // Climbs to the direct child of the nearest ListView, which is the row. The label must sit
        // inside a ListView, or the cast fails once the parent is not a View.
        while (!(row.getParent() instanceof ListView))
            row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick calls the list's item click listener for that row and position, as a
        // real tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }
}
