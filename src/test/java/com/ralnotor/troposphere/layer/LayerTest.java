/*
 * Robolectric tests of the layer pager, which shows a chain of HTML pages with an ad spliced in.
 * The helpers find the LayerView in the window, read its package-private fields directly, read
 * what each page's shadow WebView last loaded, synthesize drags and send layer actions through
 * CacheRequest. Page loads finish off the main thread, so every check waits for rendered HTML
 * rather than asserting right after navigating.
 */
package com.ralnotor.troposphere.layer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class LayerTest extends AppTestBase {
    private static final String CHAIN = "Layer chain (four pages and an ad)";
    /**
     * The layer found most recently; waitForLayer compares against it so that, after navigation,
     * the old layer is not mistaken for the new one.
     */
    private LayerView layer;

    private LayerView findLayer() {
        // Searches the whole decor view, so it finds the layer wherever it is attached, and gives
        // null once navigation has replaced it.
        java.util.List<View> found = findViews(activity.getWindow().getDecorView(), v -> v instanceof LayerView);
        return found.isEmpty() ? null : (LayerView) found.get(0);
    }

    /** Waits for a layer other than the one before to show its first page. */
    private LayerView waitForLayer() {
        LayerView before = layer;
        // Also requires the first page to be rendered, so callers can read mSelectedPage at once;
        // on the first call before is null and any layer qualifies.
        waitFor("the layer", () -> findLayer() != null && findLayer() != before && html(findLayer().mSelectedPage) != null);
        return layer = findLayer();
    }

    /** Taps a start page row and waits for the layer's first page to render. */
    private LayerView open(String row) {
        launchToStart();
        tap(row);
        return waitForLayer();
    }

    /** Follows a link in the page on screen, as a tap on it would. */
    private void followLink(String url) {
        LayerPage page = layer.mSelectedPage;
        // Calls the page WebViewClient's URL override directly, which is the path a real link tap
        // takes into the app.
        shadowOf(page.htmlView).getWebViewClient().shouldOverrideUrlLoading(page.htmlView, url);
    }

    private LayerPager pager() {
        return layer.findViewById(R.id.pager);
    }

    private static String html(LayerPage page) {
        // Each step can be missing: no page, a page whose WebView is not built yet, or a WebView
        // that has loaded nothing all give null, which the waits treat as not rendered.
        ShadowWebView.LoadDataWithBaseURL load = page == null || page.htmlView == null ? null
                : shadowOf(page.htmlView).getLastLoadDataWithBaseURL();
        return load == null ? null : load.data;
    }

    /** Waits until the page on screen has rendered HTML holding the text. */
    private void waitOnScreen(String text) {
        waitFor(text, () -> html(layer.mSelectedPage) != null && html(layer.mSelectedPage).contains(text));
    }

    private static MotionEvent ev(long t, int action, float x, float y) {
        // Uses t for both the down time and the event time, with meta state 0.
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /** A finger drag from (x0, y0) to (x1, y1) dispatched to the view. */
    private void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(ev(t, MotionEvent.ACTION_DOWN, x0, y0));
        // Ten moves spaced 10ms apart and evenly along the line, such as from x 300 to 20 landing
        // at 272, 244 and so on down to 20, give the view a gesture with distance and timing to
        // read.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(ev(t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10));
        v.dispatchTouchEvent(ev(t + 110, MotionEvent.ACTION_UP, x1, y1));
    }

    private int action(String name) {
        // A one-element array lets the anonymous callback write the result; 0 means no answer yet,
        // so the wait spins until either callback fills in the status.
        int[] status = {0};
        new CacheRequest(Utils.createActionUrl("layer", name), new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse r) {
                status[0] = r.getStatusCode();
            }

            @Override
            public void requestFailed(CacheResponse r) {
                status[0] = r.getStatusCode();
            }
        }).execute();
        waitFor("the action's answer", () -> status[0] != 0);
        return status[0];
    }

    /** Walks the whole chain: an ad follows exactly the pages at AdPositioner's ad positions. */
    private void assertAdsWhereThePositionerSays() {
        // Stops at the last page, whose nextPage is null; ad pages are skipped, so only a content
        // page's position is checked against the positioner.
        for (LayerPage p = layer.mHead; p.nextPage != null; p = p.nextPage) {
            if (!p.isAd)
                assertEquals(p.url, layer.mAdPositioner.isAdPosition(p.position), p.nextPage.isAd);
        }
    }

    @Test
    public void pageShowsTemplateRenderedWithDataFileInlineDataOrBoth() {
        open(CHAIN);
        waitOnScreen("Clouds form when moist air rises and cools.");
        // Only a ProgressBar that is a direct child of the page container counts as the page's
        // spinner; deeper ones are ignored.
        ProgressBar spinner = (ProgressBar) findViews(layer.mSelectedPage.container,
                v -> v instanceof ProgressBar && v.getParent() == layer.mSelectedPage.container).get(0);
        assertEquals(View.GONE, spinner.getVisibility());
        pager().next();
        waitOnScreen("Wind is air moving from high to low pressure.");
        pager().next(); // the ad
        pager().next();
        waitOnScreen("<h1>Rain (inline title wins)</h1>");
        assertTrue(html(layer.mSelectedPage).contains("Raindrops grow by colliding inside the cloud."));
    }

    @Test
    public void swipesMoveBetweenPagesTheTitleFollowsAndBackReturnsToThePageOnScreen() {
        open(CHAIN);
        assertEquals("Articles 1/4", activity.getTitle().toString());
        // Waits for the next page to load ahead, so the later swipe lands on a page that is
        // already rendered.
        waitFor("the next page loaded ahead", () -> html(layer.mSelectedPage.nextPage) != null);
        // The page's script may hold the pager still (e.g. while it scrolls something sideways).
        HtmlView.ScrollBridge script = (HtmlView.ScrollBridge) shadowOf(layer.mSelectedPage.htmlView).getJavascriptInterface("Android");
        // While the page's script blocks scrolling the drag is ignored and the pager stays on item
        // 0; enableScroll lets the same drag go through.
        script.blockScroll();
        idle();
        drag(pager(), 300, 200, 20, 200);
        idle();
        assertEquals(0, pager().getCurrentItem());
        script.enableScroll();
        idle();
        drag(pager(), 300, 200, 20, 200);
        waitOnScreen("Wind");
        assertEquals("Articles 2/4", activity.getTitle().toString());
        // Dragging right goes back to the previous page.
        drag(pager(), 20, 200, 300, 200);
        waitOnScreen("Clouds");
        assertEquals("Articles 1/4", activity.getTitle().toString());
        pager().next();
        pager().next();
        waitOnScreen("Umbrella");
        assertEquals("Advertisement", activity.getTitle().toString()); // meta.title: no action_bar title
        pager().next();
        waitOnScreen("Raindrops");
        // The title's index skips the ad, so the page after it is 3 of 4.
        assertEquals("Articles 3/4", activity.getTitle().toString());

        followLink("http://localhost:18765/start.hierarchy.json");
        // Following a link to a hierarchy page removes the layer; back must rebuild a layer on the
        // page that was on screen, title included.
        waitFor("the linked page", () -> findLayer() == null);
        activity.onBackPressed();
        waitForLayer();
        waitOnScreen("Raindrops");
        assertEquals("Articles 3/4", activity.getTitle().toString());
    }

    @Test
    public void adsAreSplicedInAtThePositionersPositions() {
        open(CHAIN);
        // Capped at eight steps so the loop cannot run forever, and each step waits for its page
        // to render before moving on.
        for (int i = 0; i < 8 && layer.hasNextPage(); i++) {
            pager().next();
            waitFor("the next page", () -> html(layer.mSelectedPage) != null);
        }
        waitOnScreen("Snow");
        assertAdsWhereThePositionerSays();
        // In this chain of four pages exactly one ad is spliced in.
        assertEquals(1, layer.mPages.stream().filter(p -> p.isAd).count());
        assertTrue(layer.mPages.stream().anyMatch(p -> p.isAd && html(p).contains("Umbrella &amp; Co.")));
    }

    @Test
    public void enteringMidChainAdsGoWhereThePositionerSaysInBothDirections() {
        open(CHAIN);
        // Entering at page 3 and then walking to both ends checks ad placement for pages loaded
        // before and after the entry point.
        followLink("http://localhost:18765/layer/page3.layer.json");
        waitForLayer();
        for (int i = 0; i < 8 && layer.hasPrevPage(); i++) {
            pager().prev();
            waitFor("the previous page", () -> html(layer.mSelectedPage) != null);
        }
        waitOnScreen("Clouds");
        for (int i = 0; i < 8 && layer.hasNextPage(); i++) {
            pager().next();
            waitFor("the next page", () -> html(layer.mSelectedPage) != null);
        }
        assertAdsWhereThePositionerSays();
        assertEquals(1, layer.mPages.stream().filter(p -> p.isAd).count());
    }

    @Test
    public void nextAndPrevActionsMoveThePagerAndFailAtTheEnds() {
        open(CHAIN);
        // On the first page prev has nowhere to go and answers BAD_REQUEST.
        assertEquals(CacheResponse.BAD_REQUEST, action("prev"));
        assertEquals(CacheResponse.OK, action("next"));
        waitOnScreen("Wind");
        assertEquals(CacheResponse.OK, action("prev"));
        waitOnScreen("Clouds");
        // From page 1, four next actions pass Wind, the ad and Rain and reach Snow, the last page,
        // after which next fails.
        for (int i = 0; i < 4; i++) {
            assertEquals(CacheResponse.OK, action("next"));
            waitFor("the next page", () -> html(layer.mSelectedPage) != null);
        }
        waitOnScreen("Snow");
        assertEquals(CacheResponse.BAD_REQUEST, action("next"));
    }

    @Test
    public void pullToRefreshRevalidatesShowsChangesAndTellsWhenOffline() throws Exception {
        open(CHAIN);
        LayerPage page = layer.mSelectedPage;
        // The load record is kept so assertSame can show that a 304 revalidation loaded nothing
        // new.
        Object shown = shadowOf(page.htmlView).getLastLoadDataWithBaseURL();
        // A downward drag from near the top starts pull-to-refresh.
        drag(page.refreshLayout, 160, 20, 160, 300);
        assertTrue(page.refreshLayout.isRefreshing());
        waitFor("the spinner to stop", () -> !page.refreshLayout.isRefreshing());
        assertSame("304: nothing shown again", shown, shadowOf(page.htmlView).getLastLoadDataWithBaseURL());

        Path file = Paths.get("stubs/content/layer/data/page1.json");
        byte[] original = Files.readAllBytes(file);
        try {
            // Editing the data file on disk makes the next revalidation return new content; the
            // finally restores the file and deletes the cached copy so later tests see the
            // original.
            Files.write(file, new String(original, StandardCharsets.UTF_8)
                    .replace("Cumulus", "Changed: cumulus").getBytes(StandardCharsets.UTF_8));
            drag(page.refreshLayout, 160, 20, 160, 300);
            waitOnScreen("Changed: cumulus");
            assertFalse(page.refreshLayout.isRefreshing());
        } finally {
            Files.write(file, original);
            WebCache.getInstance().delete(page.dataUrl);
        }

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the internet_available entry removed, the spinner is still up
        // after four seconds of looper time, is gone one second later, and a toast names the
        // cause.
        shadowOf(cm).setActiveNetworkInfo(null);
        Environment.env.remove("internet_available");
        try {
            drag(page.refreshLayout, 160, 20, 160, 300);
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            assertTrue(page.refreshLayout.isRefreshing());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertFalse(page.refreshLayout.isRefreshing());
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        } finally {
            Environment.env.remove("internet_available");
        }
        pager().next();
        waitOnScreen("Wind");
        drag(layer.mSelectedPage.refreshLayout, 160, 20, 160, 300); // page2 has no pull_to_refresh
        assertFalse(layer.mSelectedPage.refreshLayout.isRefreshing());
    }

    @Test
    public void aPageDataOrTemplateThatFailsShowsTheErrorPage() {
        open(CHAIN);
        followLink("http://localhost:18765/layer/errors/data.layer.json");
        waitForLayer();
        waitFor("three error pages", () -> layer.mPages.size() == 3 && layer.mPages.stream().allMatch(p -> html(p) != null));
        // The download thread answers in order: once a later request is answered, the pages' are too.
        assertEquals(CacheResponse.NOT_FOUND, action("none"));
        // Every one of the three pages, whatever part of it failed, must show the error text.
        for (LayerPage p : layer.mPages)
            assertTrue(p.url, html(p).contains("Unable to load this page"));
    }
}
