/*
 * Checks the app's handling of its remote configuration end to end against the content server. A
 * corrupt signature, an unreachable server and a missing required key each end in the same error
 * dialog. Its positive button retries and reaches the start page, and its negative button finishes
 * the activity. A loaded config is checked for path, index, colour and size queries.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;

import com.ralnotor.troposphere.layer.LayerController;
import com.ralnotor.troposphere.utils.Config;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * xhdpi gives a density of 2, which the size checks rely on: 3dp becomes 6 pixels.
 */
@org.robolectric.annotation.Config(qualifiers = "xhdpi")
public class ConfigTest extends AppTestBase {

    private AlertDialog waitForDialog() {
        waitFor("the config error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void badSignatureShowsTheErrorAndUpdateRestartsWithTheGoodConfig() {
        // Set before launch so that the first config load already meets the corrupt signature.
        server.setCorruptSignature(true);
        launch();
        AlertDialog dialog = waitForDialog();
        assertEquals("Application configuration error.", message(dialog));
        assertEquals("Update Config and Restart", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Restored before the click, so the retry gets a valid config and reaches the start page.
        server.setCorruptSignature(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText("Single-level hierarchy with sections");
    }

    @Test
    public void serverDownShowsTheErrorAndExitFinishesAndALaterStartLoads() throws Exception {
        server.stop();
        try {
            launch();
            AlertDialog dialog = waitForDialog();
            assertEquals("Application configuration error.", message(dialog));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertTrue(activity.isFinishing());
        } finally {
            // Restarted in finally so later tests still find the server running even if an
            // assertion fails.
            server.start();
        }
        // a look-up after Exit, with no activity to load for, leaves the next start free to load
        Config.opt("transition_color");
        // The finished activity is torn down before launchToStart builds a new one.
        controller.pause().stop().destroy();
        launchToStart();
    }

    @Test
    public void missingRequiredKeyIsNamed() {
        server.setConfig("app/6.6/config/missing-key.json");
        launch();
        AlertDialog dialog = waitForDialog();
        assertEquals("Application configuration error.\n"
                + "com.ralnotor.troposphere.core.controllers.HierarchyController.item.selection_color", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    @Test
    public void lookUpsFollowPathsIndexesColoursAndSizes() {
        launchToStart();
        // The class name maps to its entry in the controllers array, here at index 1.
        assertEquals("controllers[1].pull_to_refresh", Config.getPath(LayerController.class.getName(), "pull_to_refresh"));
        assertEquals(Color.parseColor("#fafafa"), Config.getColor("transition_color"));

        Config.mock(new JSONObject("{\"a\": {\"list\": [{\"n\": 7}, \"x\"]}, \"c\": \"#80102030\","
                + " \"dp\": \"3dp\", \"px\": \"3px\", \"n\": 4}"));
        assertEquals(7, (int) Config.<Integer>opt("a.list[0].n"));
        assertEquals("x", Config.opt("a.list[1]"));
        // An index past the end of the list gives null rather than an error.
        assertNull(Config.opt("a.list[5].n"));
        assertEquals("d", Config.opt("a.missing.n", "d"));
        assertEquals(7, (int) Config.<Integer>get("a.list[0].n"));
        // An 8-digit colour is read as #AARRGGBB, so 0x80 is the alpha.
        assertEquals(0x80102030, Config.getColor("c"));
        assertEquals(Color.WHITE, Config.optColor("none"));
        // At xhdpi, "3dp" gives 6 and "3px" stays 3. A bare 4 is scaled like dp, giving 8, and the
        // default 5 gives 10.
        assertEquals(6, Config.optSize("dp"));
        assertEquals(3, Config.optSize("px"));
        assertEquals(8, Config.optSize("n"));
        assertEquals(10, Config.optSize("none", 5));
    }
}
