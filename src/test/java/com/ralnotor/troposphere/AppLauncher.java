/*
 * Runs as a JUnit test that applies the optional config and qualifier properties, launches the
 * activity, and then works through the steps. For each step it runs the action, lets the looper
 * and the fake renders settle for about 1.5 seconds, and prints a text dump of the screen. A
 * failing step is reported and the run goes on, so later steps see whatever state the failure
 * left. Each dump lists the title, the latest toast, a showing dialog's message, and the content
 * view tree with ids, visibility, text and the stripped text of each HtmlView's last load.
 */
package com.ralnotor.troposphere;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here: the content server plus TroposphereActivity in Robolectric (the host's part
 * only). Plays the steps of -Dsteps, separated by ';', and prints what is on screen after each:
 * tap:TEXT, back, search, type:TEXT, enter, section:TITLE, next, prev, rotate, wait.
 * -Dconfig=app/6.6/config/NAME.json picks another sample config, -Dqualifiers=sw720dp-land a tablet.
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void run() {
        if (System.getProperty("config") != null)
            server.setConfig(System.getProperty("config"));
        // Qualifiers are set before launch so the activity is created with that configuration.
        if (System.getProperty("qualifiers") != null)
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        launch();
        settle();
        print("start");
        // "tap:News; back" splits into "tap:News" and " back". Blank pieces, such as one after a
        // trailing ';', are skipped.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank())
                continue;
            // The limit of 2 keeps colons in the argument: "type:a:b" gives the action "type" and
            // the argument "a:b".
            String[] parts = step.trim().split(":", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            try {
                step(parts[0], arg);
            } catch (AssertionError | RuntimeException e) {
                System.out.println("step failed: " + step + ": " + e.getMessage());
            }
            settle();
            print(step);
        }
    }

    private void step(String action, String arg) {
        // Looked up for every step; only type and enter use it, and they need the search field to
        // exist.
        EditText searchText = activity.findViewById(R.id.search_text);
        switch (action) {
            case "tap": tap(arg); break;
            case "back": activity.onBackPressed(); break;
            case "search": activity.openSearch(); break;
            case "type": searchText.setText(arg); break;
            case "enter": searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH); break;
            case "section":
                Spinner spinner = activity.findViewById(R.id.search_section);
                // Every matching title is selected in turn, so the last match wins. An unknown
                // title selects nothing.
                for (int i = 0; i < spinner.getCount(); i++)
                    if (arg.equals(spinner.getItemAtPosition(i)))
                        spinner.setSelection(i);
                break;
            case "next":
            // Posted to the decor view, so the navigation runs when the main looper is next idled,
            // inside settle.
            case "prev": activity.getWindow().getDecorView().post(() ->
                    navigation().handleUrl(Utils.createActionUrl("layer", action))); break;
            case "rotate":
                // The "+" qualifiers add to the current ones and flip only the orientation. The
                // activity gets onConfigurationChanged rather than being recreated.
                RuntimeEnvironment.setQualifiers(LayoutManager.isLandscape() ? "+port" : "+land");
                activity.onConfigurationChanged(activity.getResources().getConfiguration());
                break;
            default: break;
        }
    }

    private void settle() {
        // This is a fixed 1.5 second window, not a condition, so work that finishes later shows up
        // only in a later step's dump.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends settling early without failing the run.
                return;
            }
        }
    }

    private void print(String step) {
        StringBuilder out = new StringBuilder("\n===== after: " + step + " =====\ntitle: " + activity.getTitle() + "\n");
        // The latest toast is whatever was shown last, so the same message can appear in several
        // dumps in a row.
        if (ShadowToast.getTextOfLatestToast() != null)
            out.append("message: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            out.append("dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
        tree(activity.findViewById(android.R.id.content), "", out);
        System.out.println(out);
    }

    private void tree(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName());
        // Only positive ids are looked up; an id with no resource name is skipped through the
        // catch.
        if (view.getId() > 0) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
            }
        }
        if (view.getVisibility() != View.VISIBLE)
            out.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof HtmlView && shadowOf((HtmlView) view).getLastLoadDataWithBaseURL() != null) {
            // For example, "<style>x</style><p>Hi <b>all</b></p>" becomes " Hi  all  " and then
            // "Hi all" once whitespace is collapsed and trimmed.
            String text = shadowOf((HtmlView) view).getLastLoadDataWithBaseURL().data
                    .replaceAll("(?s)<(style|script).*?</\\1>", " ").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            out.append(" html: \"").append(text).append('"');
        }
        out.append('\n');
        // Children of hidden groups are not printed, which keeps the dump to what can be seen.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                tree(((ViewGroup) view).getChildAt(i), indent + "  ", out);
        }
    }
}
