/*
 * Keeps link navigation inside the WebView. Each requested URL is logged and loaded into the same
 * view, and returning true tells the WebView that the load was handled here.
 */
package ch.rsw.behelf.utils;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CustomWebClient extends WebViewClient {
    Activity context;

    public CustomWebClient(Activity context) {
        super();
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("AMMETER", url);
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    }
}
