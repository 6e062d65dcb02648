/*
 * Robolectric tests of the start page and the navigation stack around it. They check that the
 * start rows render, and that back first closes an open search bar, then pops one page, then
 * finishes the activity. They also check that a URL that fails or has no controller only raises a
 * toast and pushes nothing onto the stack.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheStartPageRows() {
        launchToStart();
        assertNotNull(findText("HTML hierarchy"));
        assertNotNull(findText("LAYERS"));
    }

    @Test
    public void backClosesTheSearchThenGoesBackThenFinishes() {
        launchToStart();
        tap("Two-level hierarchy");
        waitForText("Fruits");
        activity.openSearch();
        View searchBar = activity.findViewById(R.id.search_bar);
        assertEquals(View.VISIBLE, searchBar.getVisibility());

        activity.onBackPressed();
        // The first back only hides the search bar; the page under it stays.
        assertEquals(View.GONE, searchBar.getVisibility());
        assertNotNull(findText("Fruits"));

        activity.onBackPressed();
        waitForText("Single-level hierarchy with sections");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageThatFailsOrHasNoControllerShowsAMessageAndStays() {
        launchToStart();
        navigation().handleUrl("http://localhost:18765/missing.hierarchy.json");
        waitFor("the error message", () -> ShadowToast.getTextOfLatestToast() != null);
        // The 404 from the server reaches the user as a toast whose text holds the status code.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));

        // Reset so the second wait sees only the new toast, not the one left from the 404.
        ShadowToast.reset();
        navigation().handleUrl("http://localhost:18765/icons/news.png");
        waitFor("the error message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertNotNull(findText("Single-level hierarchy with sections"));
        // Neither failed URL was pushed, so one back from the start page finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
