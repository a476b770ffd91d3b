/*
 * Adapts a WebView to Navigator.Destination, passing each load straight to WebView.loadUrl.
 */
package com.ixvevex.ocmsshell;

import android.webkit.WebView;

final class WebViewDestination implements Navigator.Destination{private final WebView webView;WebViewDestination(WebView webView){this.webView=webView;}@Override public void load(String url){webView.loadUrl(url);}}
