/*
 * Loads rendered pages into a WebView with JavaScript enabled and reacts to each finished load in
 * a fixed order. It first hides the spinner of the nearest enclosing IndicatorContainer if asked
 * to, then restores a saved vertical scroll once, then tells the render listener. Link clicks are
 * handed to a BaseController context instead of loading in place. Calls on the "Android" script
 * bridge arrive off the UI thread and are posted to the main looper before reaching the scroll
 * handler. The listener, the handler and the restore offset must therefore be set before a load
 * finishes to take effect.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.troposphere.core.BaseController;

/**
 * A WebView for rendered pages: links go to the controller (its context), and the page's script
 * can block or enable the enclosing pager's swipes through the "Android" JavaScript interface.
 */
public class HtmlView extends WebView {

    public interface RenderListener {
        void renderCompleted();
    }

    public interface ScrollHandler {
        void blockScroll();

        void enableScroll();
    }

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private RenderListener renderListener;
    private ScrollHandler scrollHandler;
    private boolean hasIndicator;
    /**
     * -1 means there is nothing to restore. Any value of 0 or more is applied at the next page
     * finish and then reset, so each set acts once.
     */
    private int scrollToRestore = -1;

    public HtmlView(Context context) {
        super(context);
        init();
    }

    public HtmlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * addJavascriptInterface takes effect on the next page load, so the bridge is registered here,
     * before any content is loaded.
     */
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new ScrollBridge(), "Android");
        setWebViewClient(new Client());
    }

    public void loadDataWithBaseUrl(String baseUrl, String html) {
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    /**
     * Convenience overload that passes no Paint for the layer.
     */
    public void setLayerType(int type) {
        setLayerType(type, null);
    }

    public void setHasIndicator() {
        hasIndicator = true;
    }

    public void setRenderListener(RenderListener listener) {
        renderListener = listener;
    }

    public void setScrollHandler(ScrollHandler handler) {
        scrollHandler = handler;
    }

    public void setScrollToRestore(int y) {
        scrollToRestore = y;
    }

    private void rendered() {
        if (hasIndicator) {
            // Walks up the ancestors and hides only the closest IndicatorContainer. Views without
            // setHasIndicator leave any spinner showing.
            for (ViewParent p = getParent(); p != null; p = p.getParent()) {
                if (p instanceof IndicatorContainer) {
                    ((IndicatorContainer) p).hideIndicator();
                    break;
                }
            }
        }
        if (scrollToRestore >= 0) {
            scrollTo(getScrollX(), scrollToRestore);
            scrollToRestore = -1;
        }
        if (renderListener != null)
            renderListener.renderCompleted();
    }

    private class Client extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            rendered();
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false when the context is not a BaseController lets the WebView load the
            // link itself.
            if (!(getContext() instanceof BaseController))
                return false;
            ((BaseController<?>) getContext()).processUrl(url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based callback delegates to the string one, so both callback forms share
            // the same routing.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
    }

    // Called by the page's script on a background thread; the handler runs on the UI thread. Public
    // so that the bridge can reflect on it.
    public class ScrollBridge {
        @JavascriptInterface
        public void blockScroll() {
            uiHandler.post(() -> {
                if (scrollHandler != null)
                    scrollHandler.blockScroll();
            });
        }

        @JavascriptInterface
        public void enableScroll() {
            uiHandler.post(() -> {
                if (scrollHandler != null)
                    scrollHandler.enableScroll();
            });
        }
    }
}
