/*
 * Robolectric tests of the hierarchy screens. Each test starts the app at its start page through
 * AppTestBase, taps a row, waits for the content to load, then checks list rows, pinned section
 * headers, column weights, row highlighting, HTML rendering and styling against fixed values. The
 * private helpers find views by id in the shared activity, wrap the waits for background loading,
 * and read PinnedHeaderListView's private header state through reflection. Several tests run under
 * sw720dp qualifiers so the two-column layout applies, and one test without them checks the
 * single-column phone layout.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotor.troposphere.layer.LayerView;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HierarchyView;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.PinnedHeaderListView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

public class HierarchyTest extends AppTestBase {
    private static final String BASE = "http://localhost:18765/";

    /**
     * Generic so callers get the view as the type they assign it to, with no cast; it searches
     * only the activity's views and gives null when the id is not there.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void openSections() {
        // Returns only once the first fruit row is on screen, so the list is filled before any
        // assertion.
        launchToStart();
        tap("Single-level hierarchy with sections");
        waitForText("Apple");
    }

    /** Clicks the list row showing this text, without letting the looper run. */
    private void click(String text) {
        // The found text view may sit deeper inside the row, so the loop climbs parents until it
        // reaches the list's direct child, which is the view getPositionForView needs.
        View row = waitForText(text);
        while (!(row.getParent() instanceof ListView))
            row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick calls the item-click handling directly instead of dispatching touches,
        // so the caller can check state right after the click, such as the right column's spinner
        // before its target loads.
        list.performItemClick(row, position, position);
    }

    private boolean highlighted(String text) {
        // The label's direct parent is taken as the row. The instanceof check comes first so rows
        // whose background is a StateListDrawable count as not highlighted instead of failing the
        // cast; both the background colour and the label colour must match.
        View row = (View) findText(text).getParent();
        return row.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) row.getBackground()).getColor() == 0xffbbdefb
                && findText(text).getCurrentTextColor() == 0xff0d47a1;
    }

    private boolean spinning(int id) {
        // True when any visible ProgressBar lies under the given container, which the tests use to
        // tell that a column is still loading.
        return !findViews(view(id), v -> v instanceof ProgressBar && v.getVisibility() == View.VISIBLE).isEmpty();
    }

    /**
     * Weights are compared exactly, with delta 0; the phone case expects 10 and 0, giving the left
     * column all the width.
     */
    private void assertWeights(float left, float right) {
        assertEquals(left, ((LinearLayout.LayoutParams) view(R.id.left).getLayoutParams()).weight, 0);
        assertEquals(right, ((LinearLayout.LayoutParams) view(R.id.right).getLayoutParams()).weight, 0);
    }

    private View bullet(String text) {
        // Looks up the bullet inside the same row as the label, again taking the label's direct
        // parent as the row.
        return ((View) waitForText(text).getParent()).findViewById(R.id.bullet);
    }

    private HtmlView waitForHtml() {
        // The search is repeated after the wait because the lambda can only answer true or false,
        // not hand back the view it found.
        waitFor("the html view", () -> !findViews(view(R.id.content), v -> v instanceof HtmlView).isEmpty());
        return (HtmlView) findViews(view(R.id.content), v -> v instanceof HtmlView).get(0);
    }

    private static Object pinned(PinnedHeaderListView list, String field) throws Exception {
        // The header state is private, so it is read by field name; a renamed field makes
        // getDeclaredField throw NoSuchFieldException and fails the test.
        Field f = PinnedHeaderListView.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(list);
    }

    /**
     * A pinned header must be visible, show the section's title and have the given top: 0 while
     * resting at the top, negative while the next section pushes it up.
     */
    private static void assertPinned(PinnedHeaderListView list, String title, int top) throws Exception {
        assertEquals(true, pinned(list, "headerVisible"));
        assertEquals(title, ((TextView) pinned(list, "headerTitle")).getText().toString());
        assertEquals(top, ((View) pinned(list, "headerView")).getTop());
    }

    @Test
    public void listShowsItemsInOrderWithThePinnedSectionHeader() throws Exception {
        openSections();
        PinnedHeaderListView list = view(R.id.left_list);
        String[] rows = {"About this guide", "FRUITS", "Apple", "Apricot", "Banana"};
        // Each of the first five children is compared with the expected label, using the first
        // TextView that findViews returns for that child; index 1 is the FRUITS header row itself.
        for (int i = 0; i < rows.length; i++)
            assertEquals(rows[i], ((TextView) findViews(list.getChildAt(i), v -> v instanceof TextView).get(0)).getText().toString());
        // the row above the first section has no header to pin
        assertEquals(false, pinned(list, "headerVisible"));
        // Position 3 is Apricot, below the FRUITS header, so that header rests pinned at top 0.
        list.setSelection(3);
        idle();
        assertPinned(list, "FRUITS", 0);
        // "Pear", 20px scrolled off, is the last row before VEGETABLES: the header moves up with it
        list.setSelectionFromTop(11, -20);
        idle();
        // The expected top is the first visible row's bottom minus the header height: if Pear ends
        // at 30 and the header is 48 high, the header's top is 30 - 48 = -18.
        int pushed = list.getChildAt(0).getBottom() - ((View) pinned(list, "headerView")).getHeight();
        assertTrue(pushed < 0);
        assertPinned(list, "FRUITS", pushed);
        // Position 13 lies past the VEGETABLES header, so the pinned title switches and the header
        // rests at 0 again.
        list.setSelection(13);
        idle();
        assertPinned(list, "VEGETABLES", 0);
        list.setSelection(0);
        idle();
        assertEquals(false, pinned(list, "headerVisible"));
        // a bottom overdraw adds a blank spacer row, which a tap does not open
        ((HierarchyView) findViews(view(R.id.content), v -> v instanceof HierarchyView).get(0)).setBottomOverdraw(50);
        assertFalse(list.getAdapter().isEnabled(list.getAdapter().getCount() - 1));
    }

    @Test
    public void openingAnItemAndGoingBackRestoresTheList() {
        openSections();
        PinnedHeaderListView list = view(R.id.left_list);
        // Scrolling away from the top first gives the list a non-zero position, so the later check
        // proves it was restored rather than reset.
        list.setSelection(13);
        idle();
        tap("Celery");
        waitForText("Open the first layer page"); // detail.hierarchy.json, beside the page
        activity.onBackPressed();
        // Checking the captured list object shows that back reattached the same view instance, not
        // a new list, and kept its first visible position of 13.
        waitFor("the restored list", () -> list.isAttachedToWindow() && list.getFirstVisiblePosition() == 13);
        // the page's own notes come back with it
        assertEquals(View.VISIBLE, bullet("Carrot").getVisibility());
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void twoLevelLoadsTheSelectedItemsTargetOnTheRight() {
        launchToStart();
        tap("Two-level hierarchy");
        waitForText("STONE FRUIT"); // the first item's target
        // A large landscape screen splits the two columns 4 to 6.
        assertWeights(4, 6);
        assertTrue(highlighted("Fruits"));
        // click rather than tap, so the spinner check runs before the looper loads the Vegetables
        // target.
        click("Vegetables");
        assertTrue(spinning(R.id.right));
        waitForText("ROOTS");
        assertFalse(spinning(R.id.right));
        assertTrue(highlighted("Vegetables"));
        assertFalse(highlighted("Fruits"));

        tap("Carrot");
        // After a round trip to a layer page, the right column must show the Vegetables target
        // again with no spinner, and the extra idle lets the highlight be reapplied before the
        // check.
        waitFor("the layer page", () -> !findViews(view(R.id.content), v -> v instanceof LayerView).isEmpty());
        activity.onBackPressed();
        waitFor("the saved selection's target", () -> findText("ROOTS") != null && !spinning(R.id.right));
        idle();
        assertTrue(highlighted("Vegetables"));

        RuntimeEnvironment.setQualifiers("sw720dp-port");
        // Changing qualifiers and calling onConfigurationChanged directly re-lays out the existing
        // activity without recreating it; portrait uses an even 5 to 5 split.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        idle();
        assertWeights(5, 5);

        tap("About (html)"); // an html hierarchy renders into the right column
        assertTrue(shadowOf(waitForHtml()).getLastLoadDataWithBaseURL().data.contains("<h1>About Troposphere</h1>"));
    }

    @Test
    @Config(qualifiers = "sw720dp-port")
    public void aPageWithAParentShowsItOnTheLeftWithThePageSelected() {
        launchToStart();
        tap("Two-level hierarchy, from its Fruits page");
        waitForText("STONE FRUIT");
        // The parent's items load apart from the page itself, so they get their own wait, and the
        // idle lets the highlight of the page's item follow.
        waitFor("the parent's items", () -> findText("Vegetables") != null);
        idle();
        assertTrue(highlighted("Fruits"));
        assertWeights(5, 5);
    }

    @Test
    public void twoLevelPageIsSingleLevelOnAPhone() {
        launchToStart();
        tap("Two-level hierarchy");
        waitForText("Vegetables");
        // On a phone the right column is GONE, both for the two-level page and for the item opened
        // from it.
        assertEquals(View.GONE, view(R.id.right).getVisibility());
        assertWeights(10, 0);
        tap("Fruits");
        waitForText("STONE FRUIT"); // opened as a page of its own
        assertEquals(View.GONE, view(R.id.right).getVisibility());
    }

    @Test
    public void htmlHierarchyRendersItsTemplateWithItsData() {
        launchToStart();
        tap("HTML hierarchy");
        HtmlView html = waitForHtml();
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(html).getLastLoadDataWithBaseURL();
        // The base URL is the page's own URL, so relative hrefs in the template, such as the
        // ../hierarchy link checked below, resolve against its folder.
        assertEquals(BASE + "html/index.hierarchy-html.json", load.baseUrl);
        assertTrue(load.data.contains("<h1>About Troposphere</h1>"));
        assertTrue(load.data.contains("<li><a href=\"../hierarchy/sections.hierarchy.json\">Fruit, vegetables and grains</a></li>"));
        // An html hierarchy leaves the left column hidden.
        assertEquals(View.GONE, view(R.id.left).getVisibility());
        // a link opens its page, and back shows the rendered page again
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, BASE + "hierarchy/sections.hierarchy.json");
        waitForText("Apple");
        activity.onBackPressed();
        // Back must reattach the very same HtmlView, with no spinner left in the right column.
        waitFor("the html page again", () -> html.isAttachedToWindow() && !spinning(R.id.right));
    }

    @Test
    public void contentTitleStylesTheTitleBar() {
        launchToStart();
        // The start page asks for no content title, so the whole title bar container is hidden.
        assertEquals(View.GONE, ((View) view(R.id.left_title).getParent()).getVisibility()); // no title asked
        tap("Single-level hierarchy with sections");
        TextView title = waitForText("Fruit, vegetables and grains"); // meta.title
        assertEquals(0xff37474f, ((ColorDrawable) ((View) title.getParent()).getBackground()).getColor());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        // Text size is compared in pixels: 18sp converted with the activity's display metrics,
        // within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, activity.getResources().getDisplayMetrics()), title.getTextSize(), 0.01);
        View divider = view(R.id.content_title_divider);
        assertEquals(View.VISIBLE, divider.getVisibility());
        // The divider height is 2dp turned into pixels by Utils.dp2px.
        assertEquals(Utils.dp2px(2), divider.getLayoutParams().height);
        assertEquals(0xffff9800, ((ColorDrawable) divider.getBackground()).getColor());
        // The title image arrives asynchronously, so only its eventual presence is awaited.
        waitFor("the title image", () -> ((ImageView) view(R.id.content_title_image)).getDrawable() != null);
    }

    @Test
    public void notesShowARoundBulletInTheirColour() {
        openSections();
        GradientDrawable red = (GradientDrawable) bullet("Apple").getBackground();
        assertEquals(View.VISIBLE, bullet("Apple").getVisibility());
        // Apple's note has a filled bullet, while Apricot's has fill colour 0, which is fully
        // transparent, and a light grey stroke.
        assertEquals(0xffff0000, red.getColors()[0]);
        GradientDrawable grey = (GradientDrawable) bullet("Apricot").getBackground();
        assertEquals(View.VISIBLE, bullet("Apricot").getVisibility());
        assertEquals(0, grey.getColors()[0]);
        assertEquals(Color.LTGRAY, shadowOf(grey).getStrokeColor());
        // Rows with empty content or no note keep the bullet INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, bullet("Banana").getVisibility()); // empty content
        assertEquals(View.INVISIBLE, bullet("About this guide").getVisibility()); // no note
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void coloursFontsAndPaddingsComeFromTheControllersConfig() {
        launchToStart();
        tap("Two-level hierarchy");
        TextView header = waitForText("STONE FRUIT");
        HierarchyView hierarchy = (HierarchyView) findViews(view(R.id.content), v -> v instanceof HierarchyView).get(0);
        // The HierarchyView's background, the column divider and the list dividers are all plain
        // ColorDrawables whose colours come from the config.
        assertEquals(0xffe6e6e6, ((ColorDrawable) hierarchy.getBackground()).getColor());
        assertEquals(0xffd1d1d1, ((ColorDrawable) view(R.id.vertical_divider).getBackground()).getColor());
        assertEquals(0xffdddddd, ((ColorDrawable) ((ListView) view(R.id.right_list)).getDivider()).getColor());
        assertEquals(0xfff5f5f5, ((ColorDrawable) ((View) header.getParent()).getBackground()).getColor());
        assertEquals(0xff546e7a, header.getCurrentTextColor());
        assertEquals(Utils.dp2px(5), header.getPaddingTop());
        TextView label = findText("Apricot");
        assertEquals(0xff212121, label.getCurrentTextColor());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, activity.getResources().getDisplayMetrics()), label.getTextSize(), 0.01);
        // Row backgrounds are StateListDrawables, and getCurrent returns the drawable for the
        // state the row is in now, which must be plain white.
        StateListDrawable row = (StateListDrawable) ((View) label.getParent()).getBackground();
        assertEquals(0xffffffff, ((ColorDrawable) row.getCurrent()).getColor());
    }
}
