/*
 * Keeps one extra header view outside the adapter's rows. It is measured with the list, laid out
 * at the top after each layout pass, and drawn after the children so it sits over them. The
 * adapter decides both the state and the title for the first visible position. configureHeaderView
 * is public so it can be called as that position changes, while onLayout refreshes it after each
 * layout.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView that draws a section header pinned over its top; the adapter decides per first
 * visible position whether the header is hidden, shown, or pushed up by the next section.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        PinnedHeaderState getPinnedHeaderState(int position);

        boolean configurePinnedHeader(TextView header, int position);
    }

    private View headerView;
    private TextView headerTitle;
    private boolean headerVisible;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View header, int titleId) {
        headerView = header;
        // headerTitle is the view the adapter fills on every configure.
        headerTitle = header.findViewById(titleId);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The header is not a child of the list, so it has to be measured explicitly here to have
        // the measured size that layoutHeader uses.
        if (headerView != null)
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            layoutHeader(0);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    public void configureHeaderView(int firstVisiblePosition) {
        ListAdapter adapter = getAdapter();
        // Without a header or a PinnedHeaderAdapter nothing changes, including headerVisible.
        if (headerView == null || !(adapter instanceof PinnedHeaderAdapter))
            return;
        PinnedHeaderAdapter pinnedAdapter = (PinnedHeaderAdapter) adapter;
        switch (pinnedAdapter.getPinnedHeaderState(firstVisiblePosition)) {
            case PINNED_HEADER_GONE:
                // The header keeps its last layout; only its drawing stops.
                headerVisible = false;
                break;
            case PINNED_HEADER_VISIBLE:
                pinnedAdapter.configurePinnedHeader(headerTitle, firstVisiblePosition);
                layoutHeader(0);
                headerVisible = true;
                break;
            case PINNED_HEADER_PUSHED_UP:
                pinnedAdapter.configurePinnedHeader(headerTitle, firstVisiblePosition);
                // The next section's row starts where the first visible child ends; the pinned
                // header moves up by however much it would overlap that row.
                View first = getChildAt(0);
                int height = headerView.getMeasuredHeight();
                int bottom = first == null ? height : first.getBottom();
                // With a 40px header and the first child ending at 25, the header is laid out at
                // top -15, that is 15px up. When the child ends at 40 or lower, the header stays
                // at 0.
                layoutHeader(bottom < height ? bottom - height : 0);
                headerVisible = true;
                break;
        }
    }

    private void layoutHeader(int top) {
        // Laying out again only when position or size differs avoids a layout call on every scroll
        // step.
        if (headerView.getTop() != top || headerView.getWidth() != headerView.getMeasuredWidth()
                || headerView.getHeight() != headerView.getMeasuredHeight())
            headerView.layout(0, top, headerView.getMeasuredWidth(), top + headerView.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after super.dispatchDraw, so the header covers the rows beneath it.
        if (headerVisible && headerView != null)
            drawChild(canvas, headerView, getDrawingTime());
    }
}
