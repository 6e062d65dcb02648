/*
 * Gives controllers the activity's screen: it swaps the single view in the content frame, shows
 * text as a long toast, hides the soft keyboard and reads the orientation and a configured
 * transition color. One instance wraps one activity, while isLandscape and clearParentView are
 * static and need no instance.
 */
package com.ralnotor.troposphere.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.utils.Config;

/**
 * The activity's screen as the controllers see it: the content frame, messages and the keyboard.
 */
public class LayoutManager {
    private final Activity activity;

    LayoutManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the orientation from the app-wide resources of BaseApp, so no activity or instance is
     * needed.
     */
    public static boolean isLandscape() {
        return BaseApp.getInstance().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A view can have only one parent, so it is detached here before being added elsewhere; a null
     * view or a parent that is not a ViewGroup is left alone.
     */
    public static void clearParentView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    public int getTransitionColor() {
        return Config.optColor("transition_color");
    }

    public void showHudMessage(String title, String message) {
        // A null message becomes empty, so title "Error" with a null message gives the text
        // "Error\n".
        String text = message == null ? "" : message;
        if (title != null)
            text = title + "\n" + text;
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token stands for the whole window, so no particular focused view has to
        // be found.
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /** Puts a controller's view into the activity's content frame. */
    void showView(View view) {
        ViewGroup content = activity.findViewById(R.id.content);
        // Clearing first keeps exactly one controller view in the frame; a null view leaves the
        // frame empty.
        content.removeAllViews();
        if (view != null) {
            // addView throws for a view that still has a parent, which a reused cached controller
            // view can have.
            clearParentView(view);
            content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
