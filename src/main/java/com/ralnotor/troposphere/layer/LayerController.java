/*
 * Drives a layer screen. createView builds a LayerView from the main resources and stores it in
 * the jump state under "back_view". Each time the layer is shown, layer open and close
 * notifications are posted when the transition layer id changes. The "prev" and "next" actions are
 * forwarded to the view through post.
 */
package com.ralnotor.troposphere.layer;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

@TroposphereController(mimeType = "application/x-layer+json")
public class LayerController extends BaseController<LayerView>
{
    private JSONObject lastState;
    private String lastName;

    public LayerController(NavigationManager manager)
    {
        super(manager);
    }

    @Override
    protected void createView()
    {
        view = new LayerView(this);
        view.loadFirst(baseUrl, mResources, this);
        mJumpState.put("back_view", view);
    }

    @Override
    protected void handleResources()
    {
        sendStatistics();
    }

    @Override
    protected void onUseCachedView()
    {
        sendStatistics();
        view.updateNavbar();
    }

    /**
     * For example, with a previous id of 2 and a new id of 3, a close is posted for the old name
     * and an open for the new one. If the id is unchanged or the new id is null, nothing is
     * posted. The state and name are stored either way.
     */
    private void sendStatistics()
    {
        Integer lastId = null;
        if (lastState != null)
            lastId = lastState.searchInt("transition.layer", null);
        Integer newId = mJumpState.searchInt("transition.layer", null);
        if (newId != null && !newId.equals(lastId)) {
            if (lastName != null)
                NotificationCenter.postNotification("layer.close", "layer_name", lastName);
            NotificationCenter.postNotification("layer.open", "layer_name", mResources.get("layer_name"));
        }
        lastState = mJumpState;
        lastName = mResources.getString("layer_name");
    }

    @Override
    public synchronized void cancelDownloadingResources()
    {
        super.cancelDownloadingResources();
        // After cancelling, the view and resources are dropped, so createView must run again
        // before they are used.
        view = null;
        mResources = null;
    }

    void onLocationChange(String url, JSONObject meta)
    {
        mJumpState.put("url", url);
        manager.handleMetadata(meta, url);
    }

    @Override
    public void handleAction(String url, JSONObject params, Object value, final NavigationManager.ActionRequestListener listener)
    {
        // Only "prev" and "next" are handled; any other action reports NOT_FOUND to the listener.
        switch (url) {
            case "prev":
                post(() -> view.prev(listener));
                return;
            case "next":
                post(() -> view.next(listener));
                return;
        }
        Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
    }
}
