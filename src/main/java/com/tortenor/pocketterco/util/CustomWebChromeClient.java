/*
 * Moves a page's fullscreen video view into the activity's fullscreenContainer, forces landscape
 * and hides system UI, and undoes all of this on hide. onShowCustomView stores the view, the
 * callback and the prior orientation, and onHideCustomView later restores that orientation. A
 * non-null customView marks fullscreen as active.
 */
package com.tortenor.pocketterco.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.tortenor.pocketterco.R;

//Auxilia nas modificações necessárias para rodar vídeos em modo fullscreen
public class CustomWebChromeClient extends WebChromeClient {

    private Activity activity;
    private FrameLayout fullscreenContainer;
    private View customView;
    private CustomViewCallback customViewCallback;
    private int originalOrientation;

    public CustomWebChromeClient(Activity activity) {
        this.activity = activity;
        this.fullscreenContainer = activity.findViewById(R.id.fullscreenContainer);
    }

    @Override
    public void onHideCustomView() {
        // Repeated hides are harmless because customView and customViewCallback are set together
        // in onShowCustomView.
        if (customView == null)
            return;

        fullscreenContainer.removeView(customView);
        fullscreenContainer.setVisibility(View.GONE);
        customView = null;
        customViewCallback.onCustomViewHidden();
        activity.setRequestedOrientation(originalOrientation);

        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show request while one is already active closes the current view instead of
        // replacing it.
        if (customView != null) {
            onHideCustomView();
            return;
        }

        customView = view;
        // The orientation is saved before landscape is forced so that onHideCustomView can restore
        // it.
        originalOrientation = activity.getRequestedOrientation();
        customViewCallback = callback;

        fullscreenContainer.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        fullscreenContainer.setVisibility(View.VISIBLE);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

    }
}
