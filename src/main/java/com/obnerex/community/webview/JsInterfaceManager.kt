/*
 * Exposes objects to the WebView's JavaScript, each under its simple class name.
 */
package com.obnerex.community.webview

import android.webkit.WebView

class JsInterfaceManager(private val webView: WebView) {

    fun add(jsInterface: Any) {
        webView.addJavascriptInterface(jsInterface, jsInterface.javaClass.simpleName)
    }
}
