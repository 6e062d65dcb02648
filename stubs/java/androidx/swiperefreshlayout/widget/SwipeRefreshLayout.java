// Stand-in for androidx.swiperefreshlayout's SwipeRefreshLayout: a small replacement written for
// this project, not the real library. A FrameLayout that turns a downward pull, made while its
// content is scrolled to the top, into a refresh: it shows a spinner and calls onRefresh().
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int TRIGGER_DP = 64;

    private OnRefreshListener listener;
    private boolean refreshing;
    private ProgressBar indicator;
    private int[] colors;

    private final int touchSlop;
    private final float triggerDistance;
    private boolean tracking;
    private boolean beingDragged;
    private float downY;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = TRIGGER_DP * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setColorSchemeColors(int... colors) {
        this.colors = colors;
        applyColors();
    }

    /** Shows or hides the refreshing state; unlike a pull, this does not call onRefresh(). */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing) {
            if (indicator == null) {
                indicator = new ProgressBar(getContext());
                indicator.setIndeterminate(true);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                params.topMargin = (int) (triggerDistance / 2);
                addView(indicator, params);
                applyColors();
            } else {
                indicator.bringToFront();
            }
            indicator.setVisibility(VISIBLE);
        } else if (indicator != null) {
            indicator.setVisibility(GONE);
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    private void applyColors() {
        if (indicator != null && colors != null && colors.length > 0)
            indicator.setIndeterminateTintList(ColorStateList.valueOf(colors[0]));
    }

    /** Whether the content (the first child that is not the spinner) can still scroll up. */
    private boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != indicator)
                return child.canScrollVertically(-1);
        }
        return false;
    }

    private boolean canStart() {
        return isEnabled() && !refreshing && !canChildScrollUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = canStart();
                beingDragged = false;
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && !beingDragged && canStart() && ev.getY() - downY > touchSlop)
                    beingDragged = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch: follow the gesture from here.
                tracking = canStart();
                beingDragged = false;
                downY = ev.getY();
                return tracking;
            case MotionEvent.ACTION_MOVE:
                if (!tracking)
                    return false;
                if (!beingDragged && ev.getY() - downY > touchSlop)
                    beingDragged = true;
                return true;
            case MotionEvent.ACTION_UP: {
                boolean wasTracking = tracking;
                boolean pulled = tracking && beingDragged && isEnabled() && !refreshing
                        && ev.getY() - downY > triggerDistance;
                tracking = false;
                beingDragged = false;
                if (pulled) {
                    setRefreshing(true);
                    if (listener != null)
                        listener.onRefresh();
                }
                return wasTracking;
            }
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                beingDragged = false;
                return false;
        }
        return tracking;
    }
}
