/*
 * Hosts a LayerPager that pages through a doubly linked chain of LayerPage objects, exposing only
 * the window from mHead to mTail. loadFirst must run first: it sets the controller, the ad
 * settings and the first page, and the other methods use those fields. refreshAdapter grows that
 * window by one page at an end when the selected page sits there, splices in ad pages where
 * AdPositioner asks, rebuilds mPages and a fresh adapter, and restores the selected index.
 * QueueViewPagerHandler reacts to pager events and writes mSelectedPage, mMainPage and
 * mSelectedPosition, which are package-private so it can share them.
 */
package com.ralnotor.troposphere.layer;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.OverdrawView;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONObject;

public class LayerView extends FrameLayout implements HtmlView.RenderListener, OverdrawView, HtmlView.ScrollHandler {
    private boolean mAttachedToWindow;
    private LayerPager mViewPager;

    private LayerAdapter mAdapter;

    /**
     * Decides which page positions are followed by an ad; built from "ad.interval", which defaults
     * to -1 when absent.
     */
    AdPositioner mAdPositioner;
    private String mAdUrl;

    /**
     * Pages from mHead to mTail in chain order; a pager index is an index into this list.
     */
    ArrayList<LayerPage> mPages;
    /**
     * Keyed by page url; clearInvisibleViews drops the entries of evicted pages.
     */
    HashMap<String, LayerPage> mPageMap;

    /**
     * Page whose title is shown; while dragging, the handler may point this at a neighbour of
     * mSelectedPage.
     */
    LayerPage mMainPage;
    /**
     * mHead and mTail bound the part of the chain shown in the pager; prevPage and nextPage links
     * may reach beyond them.
     */
    LayerPage mHead;
    LayerPage mTail;

    LayerPage mSelectedPage;
    /**
     * Pager index last reported to onPageSelected.
     */
    int mSelectedPosition;

    LayerController controller;

    protected int backgroundColor;

    String mRingColor;
    String mNoInternetConnectionText;

    QueueViewPagerHandler mQueueHandler;
    int overdraw;

    public LayerView(Context context){
        super(context);
        init(context);
    }

    private void init(Context context){
        LayoutInflater.from(context).inflate(R.layout.layer_view, this);
        mViewPager = findViewById(R.id.pager);
        mPageMap = new HashMap<>();
        mPages = new ArrayList<>();
        mAdapter = new LayerAdapter(this);
        mQueueHandler = new QueueViewPagerHandler(this);
        mViewPager.addOnPageChangeListener(mQueueHandler);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOffscreenPageLimit(2);
    }

    /**
     * Must be called before any method that reads controller, mAdPositioner or mSelectedPage.
     */
    public void loadFirst(String url, JSONObject resources, LayerController controller) {
        this.controller = controller;
        this.backgroundColor = controller.manager.getLayoutManager().getTransitionColor();
        this.mNoInternetConnectionText = Config.opt(controller.getAddress("pull_to_refresh.labels.detailed.no_internet_connection_text"));
        this.mRingColor = Config.opt(controller.getAddress("pull_to_refresh.android_ring_color"));
        mAdUrl = Utils.realUrl(resources.searchString("ad.url"), url);
        mAdPositioner = new AdPositioner(resources.searchInt("ad.interval", -1));
        // Create the first page and load it
        mSelectedPage = new LayerPage(this, url);
        mMainPage = mSelectedPage;
        mTail = mSelectedPage;
        mHead = mSelectedPage;
        // Ad positions are counted from the position AdPositioner gives the first page.
        mSelectedPage.position = mAdPositioner.getInitialPosition();
        mPages.add(mSelectedPage);
        mSelectedPage.setResources(url, resources);
        mSelectedPage.prepareView(null);
        refreshAdapter(mSelectedPage);
    }

    /**
     * Rebuilds the pager around newPage; the window grows by at most one page on each side per
     * call.
     */
    void refreshAdapter(LayerPage newPage){
        // Detached so that the adapter swap and setCurrentItem below do not reach the handler.
        mViewPager.removeOnPageChangeListener(mQueueHandler);
        mSelectedPage = newPage;
        mPages.clear();
        int position = 0;
        boolean shouldCount = true;

        LayerPage page;
        // Prepend with previous page

        if(mSelectedPage.prevPage != null && mSelectedPage == mHead) {
            // When the predecessor is at an ad position, an ad page is spliced in between it and
            // the selected page (unless that is an ad), so the new head becomes the ad.
            if (!mSelectedPage.isAd && mAdPositioner.isAdPosition(mSelectedPage.prevPage.position)) {
                page = new LayerPage(this, mAdUrl);
                page.nextPage = mSelectedPage;
                page.prevPage = mSelectedPage.prevPage;
                mSelectedPage.prevPage.nextPage = page;
                mSelectedPage.prevPage = page;
                page.isAd = true;
            }
            // The head moves one step back, to the spliced ad if one was added, otherwise to the
            // real predecessor.
            mHead = mSelectedPage.prevPage;
        }

        // Append with next page
        if(mSelectedPage.nextPage != null && mSelectedPage == mTail) {
            // Here the test is on the selected page's own position, and an ad is inserted even
            // when the selected page is itself an ad.
            if (mAdPositioner.isAdPosition(mSelectedPage.position)) {
                page = new LayerPage(this, mAdUrl);
                page.prevPage = mSelectedPage;
                page.nextPage = mSelectedPage.nextPage;
                mSelectedPage.nextPage.prevPage = page;
                mSelectedPage.nextPage = page;
                page.isAd = true;
            }
            mTail = mSelectedPage.nextPage;
        }

        // Copies head to tail into mPages and counts the selected page's index; for example, with
        // head A, then B, selected C and tail D, the list is A, B, C, D and position is 2.
        for(page = mHead; page != null; page = page.nextPage){
            mPages.add(page);
            if(shouldCount){
                if(page == mSelectedPage){
                    shouldCount = false;
                }else{
                    position += 1;
                }
            }
            // Stops at the tail even if the chain continues past it.
            if(page == mTail)
                break;
        }

        mAdapter = new LayerAdapter(this);
        mViewPager.setAdapter(mAdapter);
        // The selected page's index shifts by one whenever a page was added before it, so it is
        // set again here.
        mViewPager.setCurrentItem(position, false);
        mViewPager.addOnPageChangeListener(mQueueHandler);
        mMainPage = mSelectedPage;
        // The title is only refreshed while the view is attached to a window.
        if(ViewCompat.isAttachedToWindow(this))
            mMainPage.updateTitle();
    }

    @Override
    public void renderCompleted() {
        // mSelectedPage stays null until loadFirst runs.
        if (mSelectedPage != null) {
            mSelectedPage.updateTitle();
        }
    }

    public void updateNavbar(){
        // Deferred through the view's message queue, so it uses whichever page is main when it
        // runs.
        post(() -> {
            if (mMainPage != null)
                mMainPage.updateTitle();
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
        clearInvisibleViews();
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }

    /**
     * Destroys the view of every page except the selected one; the neighbours stay in mPages,
     * while all other pages leave the list and the map.
     */
    public void clearInvisibleViews(){
        LayerPage page;
        // Walks backwards, so removals do not shift the entries still to be visited.
        for(int i = mPages.size()-1; i >= 0; i--){
            page = mPages.get(i);
            if(page == mSelectedPage) continue;
            page.destroyView();
            if(page == mSelectedPage.nextPage) continue;
            if(page == mSelectedPage.prevPage) continue;
            mPages.remove(page);
            mPageMap.remove(page.url);
        }
        // The list is rebuilt from the linked chain between mHead and mTail.
        refreshAdapter(mSelectedPage);
    }

    @Override
    public void setBottomOverdraw(int overdraw){
        this.overdraw = Utils.px2dpx(overdraw);
    }

    /**
     * The listener is always notified: OK after moving, BAD_REQUEST when there is no next page.
     */
    public void next(NavigationManager.ActionRequestListener listener){
        if(hasNextPage()) {
            mViewPager.next();
            Utils.notifyAsyncListener(listener, CacheResponse.OK);
        }else{
            Utils.notifyAsyncListener(listener, CacheResponse.BAD_REQUEST);
        }
    }
    public void prev(NavigationManager.ActionRequestListener listener){
        if(hasPrevPage()) {
            mViewPager.prev();
            Utils.notifyAsyncListener(listener, CacheResponse.OK);
        }else{
            Utils.notifyAsyncListener(listener, CacheResponse.BAD_REQUEST);
        }
    }

    /**
     * Tests the chain link, not the pager window, so a page beyond mHead still counts.
     */
    public boolean hasPrevPage(){
        return mSelectedPage.prevPage != null;
    }

    public boolean hasNextPage(){
        return mSelectedPage.nextPage != null;
    }

    @Override
    public void blockScroll() {
        mViewPager.blockScroll();
    }

    @Override
    public void enableScroll() {
        mViewPager.enableScroll();
    }

    boolean isAttached() {
        return mAttachedToWindow;
    }
}
