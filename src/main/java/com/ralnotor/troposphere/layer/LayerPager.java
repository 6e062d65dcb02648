/*
 * Pages are laid out at position times the pager width, so scrollX divided by width is the page
 * and the remainder its offset. populate keeps adapter items only for positions within
 * mOffscreenPageLimit of mCurItem and destroys the rest. A horizontal move past the touch slop
 * starts a drag of at most one page either way; release picks a target by fling or by the
 * half-page rule. setCurrentItemInternal then jumps or settles through a Scroller, reporting
 * scroll offsets, selection and state changes to the listeners.
 */
package com.ralnotor.troposphere.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The layer's pager: pages sit side by side, each as wide as the pager, and the pager scrolls
 * between them. Pages within the offscreen limit of the current one are instantiated; settling
 * runs on Choreographer frames, so it finishes without the view being drawn.
 */
public class LayerPager extends ViewGroup {

    /**
     * isViewFromObject matches a child to an object from instantiateItem; isViewFromAdapter says
     * whether a child belongs to the adapter at all, so setAdapter can keep it.
     */
    public static abstract class LayerAdapter {
        public abstract int getCount();

        public abstract boolean isViewFromObject(View view, Object object);

        public abstract Object instantiateItem(ViewGroup container, int position);

        public abstract void destroyItem(ViewGroup container, int position, Object object);

        public abstract boolean isViewFromAdapter(View view);
    }

    public interface OnPageChangeListener {
        void onPageSelected(int position);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageScrollStateChanged(int state);
    }

    /**
     * Passed to onPageScrollStateChanged; setScrollState notifies only when the state changes.
     */
    static final int SCROLL_STATE_IDLE = 0;
    static final int SCROLL_STATE_DRAGGING = 1;
    static final int SCROLL_STATE_SETTLING = 2;
    /**
     * Settle duration in milliseconds, given to Scroller.startScroll.
     */
    private static final int SETTLE_DURATION = 250;

    private static class ItemInfo {
        final Object object;
        final int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private final ArrayList<OnPageChangeListener> mListeners = new ArrayList<>();
    private final Scroller mScroller;
    /**
     * One callback object lets it be removed before posting, so at most one settle frame is
     * pending.
     */
    private final Choreographer.FrameCallback mSettleFrame = frameTimeNanos -> settleFrame();
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final int mFlingDistance;

    private LayerAdapter mAdapter;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private int mScrollState = SCROLL_STATE_IDLE;
    private boolean mScrollBlocked;

    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    private float mInitialX;
    private float mInitialY;
    private float mLastX;
    private VelocityTracker mVelocityTracker;

    public LayerPager(Context context) {
        this(context, null);
    }

    public LayerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // 25 dp in pixels, the least finger travel for a fling to count; density 2 gives 50 px.
        mFlingDistance = (int) (25 * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(LayerAdapter adapter) {
        // The old adapter destroys its items before the swap, while it can still recognise them.
        if (mAdapter != null) {
            for (ItemInfo ii : mItems)
                mAdapter.destroyItem(this, ii.position, ii.object);
        }
        mItems.clear();
        mAdapter = adapter;
        // Views the new adapter still owns stay attached; instantiateItem will not re-add them.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (adapter == null || !adapter.isViewFromAdapter(getChildAt(i)))
                removeViewAt(i);
        }
        // A running settle is stopped and reported idle, then the pager returns to page 0.
        stopSettle();
        if (mScrollState == SCROLL_STATE_SETTLING)
            setScrollState(SCROLL_STATE_IDLE);
        mCurItem = 0;
        scrollTo(0, 0);
        populate();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.remove(listener);
    }

    public void setOffscreenPageLimit(int limit) {
        // Limits below 1 become 1; a limit of 2 around page 5 keeps pages 3 to 7.
        mOffscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false);
    }

    public void next() {
        // next and prev do nothing at the first or last page.
        if (mAdapter != null && mCurItem + 1 < mAdapter.getCount())
            setCurrentItem(mCurItem + 1, true);
    }

    public void prev() {
        if (mAdapter != null && mCurItem > 0)
            setCurrentItem(mCurItem - 1, true);
    }

    /**
     * An active drag is ended and settled back to the current page; while blocked, touches are
     * left to the children.
     */
    public void blockScroll() {
        mScrollBlocked = true;
        if (mIsBeingDragged) {
            endDrag();
            setCurrentItemInternal(mCurItem, true, true);
        }
    }

    public void enableScroll() {
        mScrollBlocked = false;
    }

    private void setCurrentItemInternal(int item, boolean smooth, boolean always) {
        if (mAdapter == null || mAdapter.getCount() == 0)
            return;
        // Clamped into range: with 3 pages, 7 becomes 2 and -1 becomes 0.
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        // The same item is a no-op unless forced or nothing has been populated yet.
        if (item == mCurItem && !always && !mItems.isEmpty())
            return;
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        int width = getWidth();
        int destX = item * width;
        stopSettle();
        // Smooth scrolling needs a width; before layout the jump branch is used.
        if (smooth && width > 0) {
            int dx = destX - getScrollX();
            if (dx != 0) {
                setScrollState(SCROLL_STATE_SETTLING);
                mScroller.startScroll(getScrollX(), 0, dx, 0, SETTLE_DURATION);
            } else {
                setScrollState(SCROLL_STATE_IDLE);
            }
            // The selection is reported before the first settle frame runs.
            if (changed)
                dispatchPageSelected(item);
            // A listener may have reset the pager meanwhile, which ends this settle.
            if (!mScroller.isFinished()) {
                Choreographer.getInstance().removeFrameCallback(mSettleFrame);
                Choreographer.getInstance().postFrameCallback(mSettleFrame);
            }
        } else {
            // A jump reports a scroll at offset 0, then the selection, then idle.
            scrollTo(destX, 0);
            for (OnPageChangeListener l : listeners())
                l.onPageScrolled(item, 0f, 0);
            if (changed)
                dispatchPageSelected(item);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    /**
     * Each frame advances the scroller, moves the pager, reports the offset and reposts until the
     * scroller finishes, then reports idle.
     */
    private void settleFrame() {
        if (mScroller.isFinished())
            return;
        mScroller.computeScrollOffset();
        scrollTo(mScroller.getCurrX(), 0);
        pageScrolled(getScrollX());
        if (!mScroller.isFinished())
            Choreographer.getInstance().postFrameCallback(mSettleFrame);
        else
            setScrollState(SCROLL_STATE_IDLE);
    }

    private void stopSettle() {
        // Clears the pending frame too, so no later frame moves the pager.
        mScroller.abortAnimation();
        Choreographer.getInstance().removeFrameCallback(mSettleFrame);
    }

    private void populate() {
        LayerAdapter adapter = mAdapter;
        if (adapter == null)
            return;
        // With 4 pages, current 0 and limit 1, the window is 0 to 1.
        int start = Math.max(0, mCurItem - mOffscreenPageLimit);
        int end = Math.min(adapter.getCount() - 1, mCurItem + mOffscreenPageLimit);
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (ii.position < start || ii.position > end) {
                it.remove();
                // The item leaves mItems first, so the adapter's callback never sees it listed.
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = start; pos <= end; pos++) {
            if (infoForPosition(pos) != null)
                continue;
            Object object = adapter.instantiateItem(this, pos);
            // Instantiating may load a page whose listeners swap the adapter.
            if (adapter != mAdapter)
                return;
            mItems.add(new ItemInfo(object, pos));
        }
        // New items need a layout pass to be placed at their positions.
        requestLayout();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems)
            if (ii.position == position)
                return ii;
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems)
            if (mAdapter.isViewFromObject(child, ii.object))
                return ii;
        return null;
    }

    /**
     * Listeners get a copy so they can add or remove listeners during dispatch.
     */
    private OnPageChangeListener[] listeners() {
        return mListeners.toArray(new OnPageChangeListener[0]);
    }

    private void dispatchPageSelected(int position) {
        for (OnPageChangeListener l : listeners())
            l.onPageSelected(position);
    }

    private void pageScrolled(int scrollX) {
        int width = getWidth();
        if (width == 0)
            return;
        // Width 1000 and scrollX 1250 give position 1, 250 px and offset 0.25.
        int position = scrollX / width;
        int offsetPixels = scrollX - position * width;
        for (OnPageChangeListener l : listeners())
            l.onPageScrolled(position, offsetPixels / (float) width, offsetPixels);
    }

    private void setScrollState(int state) {
        if (mScrollState == state)
            return;
        mScrollState = state;
        for (OnPageChangeListener l : listeners())
            l.onPageScrollStateChanged(state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the offered size for AT_MOST and EXACTLY specs, and each visible
        // child is measured to exactly the pager's size.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE)
                child.measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            ItemInfo ii = mAdapter == null ? null : infoForChild(child);
            // Views the adapter keeps but that are out of range have no place and are collapsed.
            if (ii != null)
                child.layout(ii.position * width, 0, (ii.position + 1) * width, height);
            else
                child.layout(0, 0, 0, 0);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A width change moves the scroll to the current page's new offset and ends any settle,
        // unless a drag is in progress.
        if (w != oldw && !mIsBeingDragged) {
            stopSettle();
            scrollTo(mCurItem * w, 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mScrollBlocked || mAdapter == null)
            return false;
        int action = ev.getActionMasked();
        // Up and cancel end the gesture tracking without taking the events.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endDrag();
            return false;
        }
        // A move is checked for a drag only until a vertical move has ruled dragging out for this
        // gesture.
        if (action == MotionEvent.ACTION_DOWN)
            startTouch(ev);
        else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged && !mIsUnableToDrag)
            checkStartDrag(ev);
        trackVelocity(ev);
        // Once dragging, the pager takes the rest of the gesture from its children.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here leaves the events to other views.
        if (mScrollBlocked || mAdapter == null || mAdapter.getCount() == 0)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!mIsBeingDragged)
                    checkStartDrag(ev);
                if (mIsBeingDragged)
                    performDrag(ev.getX());
                break;
            case MotionEvent.ACTION_UP:
                trackVelocity(ev);
                if (mIsBeingDragged) {
                    // Velocity in pixels per second, capped at the maximum fling velocity.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocity = mVelocityTracker.getXVelocity();
                    int width = getWidth();
                    // page is the left page under the view and offset how far the view has moved
                    // toward the next one.
                    int page = width == 0 ? mCurItem : getScrollX() / width;
                    float offset = width == 0 ? 0 : (getScrollX() - page * width) / (float) width;
                    int target;
                    // A fling needs both the distance and the speed; a rightward fling (positive
                    // velocity) picks the left page, a leftward one the next; otherwise offset 0.6
                    // goes to page + 1 and 0.4 stays on page.
                    if (Math.abs(ev.getX() - mInitialX) > mFlingDistance && Math.abs(velocity) > mMinFlingVelocity)
                        target = velocity > 0 ? page : page + 1;
                    else
                        target = offset >= 0.5f ? page + 1 : page;
                    endDrag();
                    // Forcing the settle snaps back even when the target is the current page.
                    setCurrentItemInternal(target, true, true);
                } else {
                    endDrag();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag settles back to the current page.
                boolean wasDragging = mIsBeingDragged;
                endDrag();
                if (wasDragging)
                    setCurrentItemInternal(mCurItem, true, true);
                break;
        }
        return true;
    }

    private void startTouch(MotionEvent ev) {
        mInitialX = mLastX = ev.getX();
        mInitialY = ev.getY();
        mIsUnableToDrag = false;
        if (mVelocityTracker != null)
            mVelocityTracker.clear();
        // A touch while settling catches the page where it is.
        if (mScrollState == SCROLL_STATE_SETTLING) {
            stopSettle();
            setScrollState(SCROLL_STATE_DRAGGING);
        }
        // After catching a settle the gesture is already a drag; otherwise a drag must still pass
        // checkStartDrag.
        mIsBeingDragged = mScrollState == SCROLL_STATE_DRAGGING;
    }

    private void checkStartDrag(MotionEvent ev) {
        float x = ev.getX();
        float xDiff = Math.abs(x - mInitialX);
        float yDiff = Math.abs(ev.getY() - mInitialY);
        // The horizontal move must pass the slop and be over twice the vertical: slop 16, x 20 and
        // y 9 start a drag since 10 > 9.
        if (xDiff > mTouchSlop && xDiff * 0.5f > yDiff) {
            mIsBeingDragged = true;
            ViewParent parent = getParent();
            if (parent != null)
                parent.requestDisallowInterceptTouchEvent(true);
            // Starting one slop from the touch point toward the move keeps the page from jumping
            // by the slop.
            mLastX = x > mInitialX ? mInitialX + mTouchSlop : mInitialX - mTouchSlop;
            setScrollState(SCROLL_STATE_DRAGGING);
        } else if (yDiff > mTouchSlop) {
            mIsUnableToDrag = true;
        }
    }

    private void performDrag(float x) {
        int width = getWidth();
        // A drag reaches at most the neighbouring pages.
        float min = Math.max(0, mCurItem - 1) * width;
        float max = Math.min(mAdapter.getCount() - 1, mCurItem + 1) * width;
        // With width 1000 on page 1 the scroll stays within 0 to 2000; moving the finger left
        // increases scrollX.
        float scrollX = Math.max(min, Math.min(max, getScrollX() + mLastX - x));
        // scrollTo takes whole pixels, so the fraction is carried in mLastX and added to the next
        // move instead of being lost.
        mLastX = x + (scrollX - (int) scrollX);
        scrollTo((int) scrollX, 0);
        pageScrolled(getScrollX());
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
    }

    private void endDrag() {
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        if (mVelocityTracker != null) {
            // The tracker is recycled here and a new one is obtained on the next tracked event.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
