/*
 * A WebView that passes each new scroll offset to a single listener.
 */
package com.tortenor.pocketterco.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView que avisa um callback a cada mudança de rolagem.
 */
public class ObservableWebView extends WebView {

    /**
     * Stays null until a listener is set; scroll changes before then reach no one.
     */
    private OnScrollChangedCallback mOnScrollChangedCallback;

    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The WebView handles the scroll first, then the callback is notified.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) {
            // Only the new offsets are passed on. A caller that needs the scroll delta must
            // remember the previous value itself.
            mOnScrollChangedCallback.onScroll(l, t);
        }
    }
}
