/*
 * Runs JavaScript that may return a promise and suspends until the page reports the outcome. Each
 * eval stores a deferred under a new id, and the injected script calls settle with that id to
 * complete it.
 */
package com.obnerex.community.webview

import android.webkit.JavascriptInterface
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

class PromiseJsInterface(private val webView: CommunityWebView) {

    private val pending = ConcurrentHashMap<Int, CompletableDeferred<PromiseResult>>()
    private var lastId = 0

    suspend fun eval(promiseJavaScript: String): PromiseResult {
        val result = pending.getOrPut(++lastId) { CompletableDeferred() }
        val settle = "PromiseJsInterface.settle($lastId"
        // A fulfilled value arrives JSON-encoded as value, and a rejection arrives as String(e) in
        // error. For example, the first call settles id 1.
        webView.evaluateJavascript(
            "Promise.resolve($promiseJavaScript)" +
                ".then(v => $settle, JSON.stringify(v), null), e => $settle, null, String(e)))",
            null
        )
        return result.await()
    }

    @JavascriptInterface
    fun settle(id: Int, value: String?, error: String?) {
        // The entry is removed before it is completed, so a repeated or unknown id does nothing.
        pending.remove(id)?.complete(PromiseResult(value, error))
    }
}

data class PromiseResult(val value: String?, val error: String?)
