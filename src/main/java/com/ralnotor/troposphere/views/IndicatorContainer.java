/*
 * Adds a single indeterminate ProgressBar lazily on the first show and reuses it after that. It is
 * kept as the top child so it draws over the content. Hiding only sets it GONE, so a hide before
 * any show does nothing.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A FrameLayout that can show a progress spinner, centred over its content.
 */
public class IndicatorContainer extends FrameLayout {

    private ProgressBar indicator;

    public IndicatorContainer(Context context) {
        super(context);
    }

    public IndicatorContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showIndicator() {
        if (indicator == null) {
            indicator = new ProgressBar(getContext());
            indicator.setIndeterminate(true);
            // Added as the last child, so it draws above the existing content, centred by the
            // FrameLayout gravity.
            addView(indicator, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else if (indexOfChild(indicator) != getChildCount() - 1) {
            // Content added after the spinner was created would otherwise cover it.
            bringChildToFront(indicator);
        }
        indicator.setVisibility(View.VISIBLE);
    }

    public void hideIndicator() {
        if (indicator != null)
            indicator.setVisibility(View.GONE);
    }
}
