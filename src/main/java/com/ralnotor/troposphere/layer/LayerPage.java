/*
 * One page of the layer pager, holding its URL, resources, links to neighbouring pages, views and
 * pending requests. prepareView builds the views lazily. It starts either a DataDownloader for the
 * template and data, or a ResourceDownloader for the page URL itself. setResources reads the
 * page's URLs and links in the previous and next pages, creating placeholder pages as needed. It
 * gives each new neighbour its ad-cycle position and tells the queue handler when pages were
 * added.
 */
package com.ralnotor.troposphere.layer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndicatorContainer;

import org.jsonmap.JSONObject;

class LayerPage implements SwipeRefreshLayout.OnRefreshListener
{
    private JSONObject resources;
    public String name;
    private boolean rendered;
    private boolean isPullToRefreshEnabled;
    private LayerView mLayerView;

    LayerPage prevPage;
    LayerPage nextPage;

    String url;
    String dataUrl;
    String templateUrl;

    String dataEtag;
    String templateEtag;
    String dataLastModified;
    String templateLastModified;

    int position;
    boolean isAd;
    private JSONObject data;
    JSONObject metadata;

    IndicatorContainer container;
    HtmlView htmlView;
    SwipeRefreshLayout refreshLayout;

    CacheRequest dataRequest;
    CacheRequest templateRequest;


    LayerPage(LayerView mLayerView, String url)
    {
        this.mLayerView = mLayerView;
        this.url = url;
        // Every page registers itself in the shared map by URL, and a later page with the same URL
        // replaces the entry.
        mLayerView.mPageMap.put(url, this);
    }

    void setActive()
    {
        // Acts only for the selected page after its HTML has rendered, so the render listener
        // calls it again once rendering completes.
        if (mLayerView.mSelectedPage != this || !rendered)
            return;

        String js = Utils.format(
                "javascript:setLayerPageActivated(%b, %b, %b)",
                isAd, mLayerView.hasPrevPage(), mLayerView.hasNextPage());
        htmlView.loadUrl(js);
    }

    View prepareView(ViewGroup parent)
    {
        // Views are built once and reused until destroyView clears them.
        if (container != null)
            return container;
        LayoutInflater inflater = LayoutInflater.from(mLayerView.getContext());
        container = (IndicatorContainer)inflater.inflate(R.layout.layer_item, parent, false);
        container.showIndicator();
        refreshLayout = container.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(this);
        // The pull-to-refresh setting may arrive through setResources before the views exist, so
        // it is applied here as well.
        refreshLayout.setEnabled(isPullToRefreshEnabled);
        if (mLayerView.mRingColor != null)
            refreshLayout.setColorSchemeColors(Utils.string2color(mLayerView.mRingColor));
        htmlView = container.findViewById(R.id.html);
        htmlView.setHasIndicator();
        htmlView.setLayerType(View.LAYER_TYPE_NONE);
        htmlView.setScrollHandler(mLayerView);
        htmlView.setRenderListener(() -> {
            rendered = true;
            setActive();
            mLayerView.renderCompleted();
            // When overdraw is positive, a spacer div of that height is appended to the body, for
            // example 48 gives a 48px div.
            if (mLayerView.overdraw > 0) {
                String script = "javascript:var elemDiv = document.createElement('div');" +
                        "elemDiv.style.cssText = 'width:100%;height:" + mLayerView.overdraw + "px;';" +
                        "document.body.appendChild(elemDiv);";
                htmlView.evaluateJavascript(script, s -> {});
            }
        });

        // With inline data or a data URL plus a template URL, the page renders directly; otherwise
        // its own URL is fetched first.
        if ((data != null || dataUrl != null) && templateUrl != null) {
            requestData(false);
        } else {
            CacheRequest request = new CacheRequest(url, new ResourceDownloader(mLayerView, this));
            request.setTag(mLayerView.controller.getTag());
            WebCache.getInstance().get(request);
        }
        return container;
    }

    void setResources(String baseUrl, JSONObject resources)
    {
        this.resources = resources;

        // meta defaults to an empty object, so metadata is non-null from here on.
        metadata = resources.searchJSONObject("meta", new JSONObject());
        if (mLayerView.mSelectedPage == this)
            mLayerView.controller.onLocationChange(url, metadata);

        boolean ptr = resources.optBoolean("pull_to_refresh");
        isPullToRefreshEnabled = ptr;
        if (refreshLayout != null)
            refreshLayout.setEnabled(ptr);

        name = resources.optString("layer_name");
        dataUrl = resources.optString("data_url", null);
        dataUrl = Utils.realUrl(dataUrl, baseUrl);
        data = resources.optJSONObject("data");
        // Unlike the other keys, template_url is read with getString rather than optString.
        templateUrl = resources.getString("template_url");
        templateUrl = Utils.realUrl(templateUrl, baseUrl);
        // Ad pages do not link in neighbours.
        if (isAd)
            return;

        boolean notify = false;
        // An existing page for the URL is reused and only new pages trigger a notification.
        // Positions follow the ad cycle, for example with interval 4 a page at 4 gets next 0 and
        // previous 3.
        if (prevPage == null) {
            String prevUrl = resources.optString("prev_url", null);
            prevUrl = Utils.realUrl(prevUrl, baseUrl);
            if (prevUrl != null) {
                prevPage = mLayerView.mPageMap.get(prevUrl);
                if (prevPage == null) {
                    notify = true;
                    prevPage = new LayerPage(mLayerView, prevUrl);
                }
                prevPage.nextPage = this;
                prevPage.position = mLayerView.mAdPositioner.getPrevPosition(position);
            }
        }
        if (nextPage == null) {
            String nextUrl = resources.optString("next_url", null);
            nextUrl = Utils.realUrl(nextUrl, baseUrl);
            if (nextUrl != null) {
                nextPage = mLayerView.mPageMap.get(nextUrl);
                if (nextPage == null) {
                    notify = true;
                    nextPage = new LayerPage(mLayerView, nextUrl);
                }
                nextPage.prevPage = this;
                nextPage.position = mLayerView.mAdPositioner.getNextPosition(position);
            }
        }
        if (notify)
             mLayerView.mQueueHandler.addNewItems();
    }

    void updateTitle()
    {
        if (!mLayerView.isAttached())
            return;
        if (mLayerView.mMainPage != this)
            return;
        if (metadata == null)
            return;
        // Prefers action_bar.title, then title, then an empty string, and only for the attached
        // main page.
        String title = metadata.searchString("action_bar.title");
        if (title == null) title = metadata.optString("title", "");
        NotificationCenter.postNotification("nav_bar.set_title", "title", title);
    }

    void requestData(boolean isPtrRefresh)
    {
        // Inline data is passed as the downloader's extra, so it overrides downloaded keys of the
        // same name.
        DataDownloader downloader = new DataDownloader(mLayerView, this, data, isPtrRefresh);
        downloader.startDownload();
    }

    void destroyView()
    {
        // After this, prepareView rebuilds everything and restarts loading.
        LayoutManager.clearParentView(container);
        container = null;

        if (htmlView != null) {
            htmlView.destroy();
            htmlView = null;
        }

        refreshLayout = null;
        cancelRequests();
    }

    @Override
    public String toString()
    {
        return Utils.format("\n[%d] isAd: %b, url: %s", position, isAd, url);
    }

    @Override
    public void onRefresh()
    {
        // Without a connection the spinner runs for 5 seconds, then stops with a HUD message,
        // unless the views were destroyed or the LayerView detached in the meantime.
        if (!Utils.isInternetAvailable()) {
            container.postDelayed(() -> {
                if (this.refreshLayout == null || mLayerView.getParent() == null)
                    return;
                this.refreshLayout.setRefreshing(false);
                mLayerView.controller.manager.getLayoutManager().showHudMessage(
                        null, mLayerView.mNoInternetConnectionText);
            }, 5000);
        } else {
            // In-flight requests are cancelled first, and a new download starts only if resources
            // were ever set.
            cancelRequests();
            if (resources != null)
                requestData(true);
        }
    }

    private void cancelRequests()
    {
        if (dataRequest != null) {
            dataRequest.cancel();
            dataRequest = null;
        }
        if (templateRequest != null) {
            templateRequest.cancel();
            templateRequest = null;
        }
    }

    void refreshMetadata()
    {
        mLayerView.controller.manager.handleMetadata(metadata, url);
    }
}
