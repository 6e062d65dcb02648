/*
 * Downloads a layer page's template and optional JSON data through WebCache, renders them through
 * the controller, and loads the HTML into the page's HtmlView. processResponse runs once per
 * response and renders only when the template and any required data have both arrived.
 * requestFinished then loads the result and clears page, so later callbacks do nothing. In
 * pull-to-refresh mode, requests send the validators stored from earlier responses and accept 304
 * replies. The view is reloaded only if some response returned OK.
 */
package com.ralnotor.troposphere.layer;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;

import org.jsonmap.JSONObject;

class DataDownloader extends WebCache.AsyncRequestAdapter
{
    private LayerView mLayerView;
    private boolean wasUpdated;

    private LayerPage page;
    private String html;
    private String template;
    public JSONObject data;
    private JSONObject extra;
    private boolean isPtrRefresh;


    DataDownloader(LayerView view, LayerPage page, JSONObject extra, boolean isPtrRefresh)
    {
        this.mLayerView = view;
        this.page = page;
        this.extra = extra;
        this.isPtrRefresh = isPtrRefresh;
    }

    void startDownload()
    {
        // Inline data passed as extra is laid over the downloaded data (see processResponse).
        {
            CacheRequest dataRequest;
            if (page.dataUrl != null) {
                dataRequest = new CacheRequest(page.dataUrl, this);
                dataRequest.setTag(mLayerView.controller.getTag());
                // A 304 reply is allowed only on pull-to-refresh, when cached validators are sent.
                dataRequest.setAllow304(isPtrRefresh);
                page.dataRequest = WebCache.getInstance().get(dataRequest);
                // The ETag and Last-Modified values come from earlier processResponse calls on the
                // same page.
                if (isPtrRefresh) {
                    if (page.dataEtag != null)
                        dataRequest.addRequestHeader("If-None-Match", page.dataEtag);
                    if (page.dataLastModified != null)
                        dataRequest.addRequestHeader("If-Modified-Since", page.dataLastModified);
                    dataRequest.addRequestHeader("Cache-Control", "max-age=30");
                }
            }
        }

        CacheRequest templateRequest = new CacheRequest(page.templateUrl, this);
        templateRequest.setTag(mLayerView.controller.getTag());
        page.templateRequest = WebCache.getInstance().get(templateRequest);
        if (isPtrRefresh) {
            if (page.templateEtag != null)
                templateRequest.addRequestHeader("If-None-Match", page.templateEtag);
            if (page.templateLastModified != null)
                templateRequest.addRequestHeader("If-Modified-Since", page.templateLastModified);
            templateRequest.setAllow304(isPtrRefresh);
            templateRequest.addRequestHeader("Cache-Control", "max-age=30");
        }
    }

    @Override
    public void requestFailed(CacheResponse response)
    {
        // A failure replaces the page content with the controller's error text, unless the page or
        // its view is already gone.
        if (page == null || page.htmlView == null)
            return;
        page.htmlView.loadDataWithBaseUrl(page.url,
                mLayerView.controller.getErrorString(response, false));
    }

    @Override
    public void processResponse(CacheResponse response)
    {
        if (page == null)
            return;
        // OR-accumulated across both responses: if both the data and the template return 304, it
        // stays false.
        wasUpdated |= (response.getStatusCode() == CacheResponse.OK);
        // Responses are told apart only by comparing URLs with dataUrl; anything else is treated
        // as the template.
        if (response.getURL().equals(page.dataUrl)) {
            data = response.getJSONResources();
            page.dataEtag = response.getHeader("ETag");
            page.dataLastModified = response.getHeader("Last-Modified");
        } else {
            template = response.getStringValue();
            page.templateEtag = response.getHeader("ETag");
            page.templateLastModified = response.getHeader("Last-Modified");
        }
        // Renders once the template is present and either no data URL is set or its data has
        // arrived; with no data URL, only inline extra data is used.
        if (template != null && (page.dataUrl == null || data != null)) {
            final JSONObject dataObj = new JSONObject();
            if (data != null)
                dataObj.putAll(data);
            // extra is merged second, so its keys override downloaded keys of the same name.
            if (extra != null)
                dataObj.putAll(extra);

            html = mLayerView.controller.renderTemplate(template, dataObj);
            // Clearing the inputs prevents a second render if another response arrives afterwards.
            data = null;
            template = null;
            extra = null;
        }
    }

    @Override
    public void requestFinished(CacheResponse response)
    {
        if (html != null) {
            if (page == null || page.htmlView == null)
                return;
            // A refresh where nothing changed keeps the current page but still stops the spinner;
            // a normal load always shows the HTML.
            if (wasUpdated || !isPtrRefresh)
                page.htmlView.loadDataWithBaseUrl(page.url, html);
            if (isPtrRefresh && wasUpdated)
                page.refreshMetadata();
            page.refreshLayout.setRefreshing(false);
            // Dropping the page makes every later callback on this downloader return immediately.
            page = null;
            html = null;
        }
    }
}
