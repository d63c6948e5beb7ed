/*
 * Shows the page at Urls.WEBSITE_URL inside a WebView with JavaScript and DOM storage enabled. The
 * nested client keeps navigation inside the WebView and logs each URL it sees. It shows the
 * progress view when a link is followed and hides it when a page finishes.
 */
package com.melvano.phendo.StartupPackage;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvano.phendo.R;
import com.melvano.phendo.Network.Urls;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

public class LearnMoreActivity extends AppCompatActivity {
    WebView webview_learnmore;
    String url = Urls.WEBSITE_URL;
    CircularProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_more);
        webview_learnmore = (WebView)findViewById(R.id.webview_learnmore);
        progressView = (CircularProgressView)findViewById(R.id.progress_view);

        webview_learnmore.getSettings().setJavaScriptEnabled(true);
        webview_learnmore.getSettings().setDomStorageEnabled(true);
        // Without a WebViewClient, the system handles link navigation itself; this client keeps
        // loads in the view and drives the progress view.
        webview_learnmore.setWebViewClient(new LearnMoreActivity.MyWebviewClient());
        webview_learnmore.loadUrl(url);
    }

    private class MyWebviewClient extends WebViewClient {

        /**
         * Returning false lets the WebView load the URL itself; this string overload is the one
         * called below API 24.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            progressView.setVisibility(View.VISIBLE);
            Log.i("Phendo", "Url being loaded\n" + url);
            return false;
        }

        /**
         * Called instead of the string overload on API 24 and above; it shows the progress view
         * the same way before leaving the decision to the superclass.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
            progressView.setVisibility(View.VISIBLE);
            Log.i("Phendo", "Url being loaded......" + request.getUrl());
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The progress view is hidden only here, so a page that never finishes leaves it
            // visible.
            progressView.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // WebView calls this off the UI thread for each resource, so it only logs and leaves
            // the views alone.
            Log.i("Phendo", url);
            return super.shouldInterceptRequest(view, url);
        }
    }
}
