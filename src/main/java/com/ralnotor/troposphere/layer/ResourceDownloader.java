/*
 * Handles the cache result for one page's resource request. On failure it shows the controller's
 * error markup in the page's HtmlView, if that view exists. On success it stores the resources,
 * reports the "meta" object as a location change only when this page is selected, then refreshes
 * the title and requests the page's data.
 */
package com.ralnotor.troposphere.layer;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;

import org.jsonmap.JSONObject;

class ResourceDownloader extends WebCache.AsyncRequestAdapter {

    private LayerPage page;
    private LayerView mLayerView;

    ResourceDownloader(LayerView layerView, LayerPage layerPage) {
        mLayerView = layerView;
        page = layerPage;
    }

    @Override
    public void requestFailed(CacheResponse response) {
        if (page.htmlView == null)
            return;

        page.htmlView.loadDataWithBaseUrl(page.url,
                mLayerView.controller.getErrorString(response, false));
    }

    @Override
    public void requestFinished(CacheResponse response) {
        JSONObject resources = response.getJSONResources();
        page.setResources(response.getURL(), resources);

        // Falls back to an empty object when there is no "meta" entry.
        JSONObject metadata = resources.searchJSONObject("meta", new JSONObject());

        if(mLayerView.mSelectedPage == page)
            mLayerView.controller.onLocationChange(response.getURL(), metadata);
        page.updateTitle();

        page.requestData(false);
    }

}
