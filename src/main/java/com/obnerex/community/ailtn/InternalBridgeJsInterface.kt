/*
 * Lets page JavaScript report a bootstrap payload and readiness by completing deferreds that
 * Kotlin code awaits.
 */
package com.obnerex.community.ailtn

import android.webkit.JavascriptInterface
import kotlinx.coroutines.CompletableDeferred

class InternalBridgeJsInterface {

    var bootstrapped = CompletableDeferred<String>()
    var jsReady = CompletableDeferred<Unit>()

    @JavascriptInterface
    fun onBootstrapped(payload: String) = bootstrapped.complete(payload)

    @JavascriptInterface
    fun onJSReady() = jsReady.complete(Unit)

    /**
     * Swaps in new deferreds instead of clearing the old ones, so later callbacks do not complete
     * anything still awaiting the old ones.
     */
    fun reset() {
        bootstrapped = CompletableDeferred()
        jsReady = CompletableDeferred()
    }
}
