/*
 * Shows a hierarchy as one list or as two columns. handleResources reads the main resource and
 * fills one column directly. It queues the other column through getResource as an asynchronous
 * request whose params record the target column. resourcesDownloaded then routes each finished
 * request to its column; when the right column is HTML, it renders a template into it. The isHtml
 * flag is set in handleResources and later read by changeBookmarkUrl.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.HierarchyView;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController(
        cacheEnabled = true,
        mimeTypes = { "application/x-hierarchy+json", "application/x-hierarchy-html+json" }
)
public class HierarchyController extends BaseController<HierarchyView>
{
    private boolean isHtml;

    public HierarchyController(NavigationManager manager)
    {
        super(manager);
    }

    @Override
    protected void createView()
    {
        view = new HierarchyView(this);
    }

    @Override
    protected void onUseCachedView()
    {
        view.refreshNotes();
    }

    @Override
    protected void handleResources(CacheResponse response)
    {
        view.setHistoryState(mJumpState);
        // Set on every handleResources call; changeBookmarkUrl reads it to suppress bookmark
        // updates while the page is in HTML mode.
        isHtml = response.getContentType().equals("application/x-hierarchy-html+json");

        // Two-level layout needs both the resource flag and a tablet, so phones always get a
        // single list.
        boolean isTwoLevel = mResources.optBoolean("is_two_level", false) && Utils.isTablet();
        view.setIsTwoLevel(isTwoLevel);

        JSONArray items = mResources.optJSONArray("items");
        String contentTitle = null;
        String parentUrl = mResources.optString("parent_url", null);

        // Three cases. HTML mode loads the template into the right column. A two-level page with a
        // parent_url puts its own items on the right and fetches the parent list for the left.
        // Otherwise the items go on the left, and in two-level mode the selected item's target is
        // fetched for the right.
        if (isHtml) {
            String templateUrl = mResources.optString("template_url");
            templateUrl = Utils.realUrl(templateUrl, baseUrl);
            getResource(templateUrl, HierarchyView.ColumnType.RIGHT, true, false);
        } else if (Utils.isTablet() && isTwoLevel && parentUrl != null) {
            view.setColumnData(items, HierarchyView.ColumnType.RIGHT, baseUrl);
            String leftUrl = Utils.realUrl(parentUrl, baseUrl);
            getResource(leftUrl, HierarchyView.ColumnType.LEFT, false, false);
        } else {
            if (isTwoLevel) {
                // The view's selected id is used directly as an index into the items array.
                JSONObject item = items.getJSONObject(view.getSelectedId());
                getResource(Utils.getAlternativeResourceUrl(item.get("target_url"), baseUrl), HierarchyView.ColumnType.RIGHT, true, false);
            }
            view.setColumnData(items, HierarchyView.ColumnType.LEFT, baseUrl);
        }

        // Requests queued by getResource with immediately=false are started here together, after
        // all columns have been assigned.
        if (asyncStates != null && !asyncStates.isEmpty()) {
            downloadAdditionalResources();
        }

        // contentTitle stays null unless show_content_title is true, so setTitle receives null in
        // that case.
        if (mResources.optBoolean("show_content_title")) {
            contentTitle = metadata.optString("title", null);
        }
        JSONObject preContent = mResources.optJSONObject("content_title");
        view.setContentTitle(preContent);
        view.setTitle(contentTitle);
    }

    // A null url does nothing. Requests for the right column move the loading indicator from the
    // whole view to the right pane and cancel running downloads through the base version, which
    // skips this class's saveState override.
    public void getResource(String url, HierarchyView.ColumnType targetColumn, boolean rightIndicator, boolean immediately)
    {
        if (url == null)
            return;

        if (rightIndicator) {
            view.hideIndicator();
            view.getRightView().showIndicator();
            super.cancelDownloadingResources();
        } else {
            view.showIndicator();
        }
        // The column name is the request tag, and the column itself is stored under "targetColumn"
        // so resourcesDownloaded can route the response.
        addAsynchronousRequest(url, targetColumn.name(), Utils.mapFromArray("targetColumn", targetColumn));
        if (immediately) {
            downloadAdditionalResources();
        }
    }

    @Override
    protected void resourcesDownloaded()
    {
        super.resourcesDownloaded();

        String html = null;
        String hTemplate = null;
        String baseUrl = null;

        // First pass: build HTML for the right column, either from a hierarchy-html response or
        // from a mustache template rendered with this controller's own data.
        Controller.AsyncState state = getAsyncState(HierarchyView.ColumnType.RIGHT.name());
        if (state != null) {
            String contentType = state.response.getContentType();
            if (contentType.equals("application/x-hierarchy-html+json")) {
                JSONObject resources = (JSONObject) state.value;
                hTemplate = resources.optString("template_url");
                baseUrl = state.response.getURL();
                hTemplate = Utils.realUrl(hTemplate, state.response.getURL());
                // The template is rendered only if WebCache hands back a response with status OK
                // for the resolved template URL.
                if (hTemplate != null) {
                    CacheResponse response = WebCache.getInstance().get(hTemplate);
                    if (response != null && response.getStatusCode() == CacheResponse.OK) {
                        hTemplate = response.getStringValue();
                        html = renderTemplate(hTemplate, resources.getJSONObject("data"));
                    }
                }
            } else if (contentType.contains("mustache")) {
                baseUrl = this.baseUrl;
                html = renderTemplate((String)state.value, mResources.optJSONObject("data"));
            }
        }

        view.hideIndicator();
        // Stops at the first state without a response, leaving any later states unapplied. A
        // right-column response that is neither HTML nor hierarchy JSON is handed to processUrl,
        // and the loop ends there.
        for (String tag : asyncStates.keySet()) {
            Controller.AsyncState asyncState = getAsyncState(tag);
            if (asyncState.response == null) return;
            HierarchyView.ColumnType targetColumn = (HierarchyView.ColumnType) asyncState.params.get("targetColumn");
            if (targetColumn == HierarchyView.ColumnType.RIGHT && html != null) {
                view.loadHtml(baseUrl, html);
                changeBookmarkUrl(asyncState.response);
                continue;
            }
            JSONObject responses = (JSONObject) asyncState.value;
            if (targetColumn == HierarchyView.ColumnType.RIGHT) {
                if (asyncState.response.getContentType().equals("application/x-hierarchy+json")) {

                    NotificationCenter.postNotification("google_ads.load", (JSONObject)Utils.getFromMap("meta.ad", responses));
                    JSONArray items = responses.optJSONArray("items");
                    view.setColumnData(items, targetColumn, asyncState.response.getURL());
                    changeBookmarkUrl(asyncState.response);
                } else {
                    String url = asyncState.response.getURL();
                    processUrl(url);
                    return;
                }
            } else {
                JSONArray items = responses.optJSONArray("items");
                view.setColumnData(items, targetColumn, asyncState.response.getURL(), this.baseUrl);
            }
        }
    }

    private void changeBookmarkUrl(CacheResponse resp)
    {
        // Bookmark updates are posted only outside HTML mode.
        if (!isHtml) {
            NotificationCenter.postNotification("bookmark.change_url", "bookmark_url", resp.getURL(), "meta", resp.getMetadata());
        }
    }

    @Override
    public synchronized void cancelDownloadingResources()
    {
        super.cancelDownloadingResources();
        // The view may not exist yet if this runs before createView, hence the null check before
        // saving its state.
        if (view != null)
            view.saveState();
    }
}
