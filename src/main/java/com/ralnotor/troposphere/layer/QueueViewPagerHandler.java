/*
 * Keeps LayerView's shared state in step with the pager. onPageSelected maps the new index to its
 * page, makes that page selected and main, deactivates the old page's script, reports the location
 * to the controller and hides every container except the selected page and its neighbours.
 * onPageScrolled watches drags for crossings of the halfway point to switch the main page, which
 * drives the title, and records whether the pager sits near a page edge. addNewItems runs on both
 * selection and scroll-state events, and calls refreshAdapter only when the pager is idle or
 * settling close to an edge.
 */
package com.ralnotor.troposphere.layer;

import android.view.View;

import com.ralnotor.troposphere.utils.NotificationCenter;

class QueueViewPagerHandler implements LayerPager.OnPageChangeListener {

    private int mScrollState;
    private LayerView mLayerView;
    /**
     * The previous position and offset let onPageScrolled detect when a drag crosses 0.5.
     */
    private int lastPos;
    private float lastOffset;
    /**
     * True when the offset is within 0.1 of either page edge.
     */
    private boolean canSwitchAdapter;

    QueueViewPagerHandler(LayerView layerView){
        mLayerView = layerView;
    }

    @Override
    public void onPageSelected(int position) {

        mLayerView.mSelectedPosition = position;
        if(mLayerView.mSelectedPage != null && mLayerView.mSelectedPage.name!=null){
            // Name and title still come from the page being left, since mSelectedPage is only
            // replaced below.
            String direction = position==0?"Right":"Left";
            String title = mLayerView.mSelectedPage.metadata==null?null:mLayerView.mSelectedPage.metadata.optString("title", null);
            NotificationCenter.postNotification("layer.swipe",
                    "swipe_direction", direction, "layer_name", mLayerView.mSelectedPage.name, "title", title);
        }

        LayerPage oldPage = mLayerView.mSelectedPage;
        mLayerView.mMainPage = mLayerView.mSelectedPage = mLayerView.mPages.get(position);

        if(oldPage != null && oldPage != mLayerView.mSelectedPage && oldPage.htmlView != null) {
            oldPage.htmlView.loadUrl("javascript: setLayerPageDeactivated()");
        }

        mLayerView.mSelectedPage.setActive();

        // Extends the window only when the pager is near a page edge.
        if(canSwitchAdapter)
            addNewItems();

        mLayerView.mMainPage.updateTitle();

        // Notify controller of the location change
        if (mLayerView.mSelectedPage.metadata != null)
            mLayerView.controller.onLocationChange(mLayerView.mSelectedPage.url, mLayerView.mSelectedPage.metadata);

        // Walks the whole chain from the head until nextPage is null, which can go past mTail;
        // only the selected page and its neighbours stay visible.
        LayerPage page = mLayerView.mHead;
        while (page != null) {
            if (page.container != null) {
                if (page != mLayerView.mSelectedPage
                        && page != mLayerView.mSelectedPage.nextPage
                        && page != mLayerView.mSelectedPage.prevPage)
                    page.container.setVisibility(View.GONE);
                else
                    page.container.setVisibility(View.VISIBLE);
            }
            page = page.nextPage;
        }

    }
    @Override
    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
        if(mLayerView.mMainPage != null && (state == LayerPager.SCROLL_STATE_SETTLING || state == LayerPager.SCROLL_STATE_IDLE)) {
            mLayerView.mMainPage.updateTitle();
        }
        addNewItems();
    }

    void addNewItems(){
        // Proceeds when idle, or when settling with canSwitchAdapter set; it always returns while
        // dragging.
        if(mScrollState != LayerPager.SCROLL_STATE_IDLE){
            if(!canSwitchAdapter || mScrollState != LayerPager.SCROLL_STATE_SETTLING){
                return;
            }
        }
        // Refreshes only when the selected page is at an end of the window and the chain has
        // another page beyond it.
        if(mLayerView.mSelectedPage == mLayerView.mHead && mLayerView.mSelectedPage.prevPage != null
                || mLayerView.mSelectedPage == mLayerView.mTail && mLayerView.mSelectedPage.nextPage != null){
            mLayerView.refreshAdapter(mLayerView.mSelectedPage);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // For example, an offset of 0.95 or 0.05 allows a switch, and 0.5 does not.
        canSwitchAdapter = positionOffset < 0.1f || positionOffset>0.9f;
        if(mScrollState == LayerPager.SCROLL_STATE_DRAGGING && lastPos == position){
            // The pager reports the left page of the pair on screen: if that is the selected
            // index, the right page is nextPage, otherwise the left page is prevPage; for example,
            // dragging from index 2 toward 3 makes nextPage main once the offset passes 0.5.
            if (position == mLayerView.mSelectedPosition || mLayerView.mSelectedPage.prevPage == null) {
                if (positionOffset < 0.5f && lastOffset >= 0.5f) {
                    mLayerView.mMainPage = mLayerView.mSelectedPage;
                    mLayerView.mMainPage.updateTitle();
                } else if (positionOffset > 0.5f && mLayerView.mSelectedPage.nextPage != null && lastOffset <= 0.5f) {
                    mLayerView.mMainPage = mLayerView.mSelectedPage.nextPage;
                    mLayerView.mMainPage.updateTitle();
                }
            } else {
                if (positionOffset < 0.5f && lastOffset >= 0.5f) {
                    mLayerView.mMainPage = mLayerView.mSelectedPage.prevPage;
                    mLayerView.mMainPage.updateTitle();
                } else if (positionOffset > 0.5f && lastOffset <= 0.5f) {
                    mLayerView.mMainPage = mLayerView.mSelectedPage;
                    mLayerView.mMainPage.updateTitle();
                }
            }

        }
        lastPos = position;
        lastOffset = positionOffset;
    }
}
