/*
 * WebView with JavaScript enabled, plus an evaluateJavaScript that suspends until the page's
 * callback returns, wrapping the raw result string, which may be null, in EvaluationResult.
 */
package com.obnerex.community.webview

import android.content.Context
import android.webkit.WebView
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CommunityWebView(context: Context) : WebView(context) {

    init {
        settings.javaScriptEnabled = true
    }

    suspend fun evaluateJavaScript(javaScript: String): EvaluationResult =
        suspendCoroutine { continuation ->
            evaluateJavascript(javaScript) { continuation.resume(EvaluationResult(it)) }
        }

    data class EvaluationResult(val value: String?)
}
