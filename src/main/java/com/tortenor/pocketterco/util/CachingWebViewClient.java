/*
 * Sends link clicks out of the WebView and serves .png, .jpg and .jpeg requests from files that
 * ImageDownloader keeps on disk. On each image request it starts a download when connectivity is
 * reported as connected. It then answers from the local file if one exists, or else with a bundled
 * placeholder. All other requests fall through to the default loading.
 */
package com.tortenor.pocketterco.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class CachingWebViewClient extends WebViewClient {

    private Context context;


    public CachingWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Utils.abreLinkForaDoApp(view.getContext(), url, false, null);

        // Returning true stops the WebView from loading the URL itself, so the link is handled
        // only by Utils.abreLinkForaDoApp.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        Uri url = request.getUrl();
        // Matching uses a case-sensitive check on the end of the path, so a path such as
        // /a/photo.JPG is not intercepted.
        if (url.getPath() != null && (url.getPath().endsWith(".png") || url.getPath().endsWith(".jpg") || url.getPath().endsWith(".jpeg"))) {
            // Verifica a conexão no momento da requisição da imagem,
            // e só inicia o download se houver conexão.
            if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {
                ImageDownloader.downloadImage(context, url.toString());
            }

            File f = ImageDownloader.getFileImageFromUrl(context, url.toString());

            // When no local copy exists yet, the page gets the placeholder image instead of an
            // empty response.
            if (!f.exists()) {
                return loadPlaceholder(context);
            }

            try {
                FileInputStream fis = new FileInputStream(f);
                return new WebResourceResponse("image/*", "UTF-8", fis);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Returns null when the resource cannot be opened, which makes the WebView load the request
     * normally.
     */
    private WebResourceResponse loadPlaceholder(Context context) {
        try {
            InputStream placeholderInputStream = context.getResources().openRawResource(R.drawable.placeholder_image);
            return new WebResourceResponse("image/png", "UTF-8", placeholderInputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
