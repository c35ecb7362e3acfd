/*
 * Holds one or more navigation contexts, each owning a lazily built web view with its JavaScript
 * bridges, and forwards every delegate call to the context at currentIdx. Until one of the freeze
 * overloads runs, those calls suspend on a deferred that the first context completes, so callers
 * may start before setup ends. Freezing records the experience kind and then sets the ready flag.
 * The list and the index are plain mutable state with no locking.
 */
package com.obnerex.community.navigation

import android.content.Context
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.navigation.urlloader.LoadUrlResult
import com.obnerex.community.navigation.urlloader.OpenRecordResult
import com.obnerex.community.webview.CommunityWebChromeClient
import com.obnerex.community.webview.CommunityWebView
import com.obnerex.community.webview.JsInterfaceManager
import com.obnerex.community.webview.PromiseJsInterface
import com.obnerex.community.webview.PromiseResult
import java.net.URL
import kotlinx.coroutines.CompletableDeferred

class NavContextManager : CurrentNavDelegate, Iterable<NavContext> {

    /**
     * Completed by setFirst, so that getCurrent callers who arrive before freezing can suspend
     * until a context exists.
     */
    private val first = CompletableDeferred<NavContext>()
    private val navContexts = mutableListOf<NavContext>()
    /**
     * Set last in each freeze overload, so getCurrent only switches to indexing once the list is
     * filled.
     */
    private var isFrozen = false

    /**
     * Used only after freezing and not range-checked here, so a value at or beyond the list size
     * makes getCurrent throw.
     */
    var currentIdx = 0

    lateinit var experience: Experience
        private set

    override fun isReady(): Boolean = isFrozen

    suspend fun isCurrentTabAtHome(): Boolean {
        val webViewUrl = getWebView().url ?: return false
        return getCurrent().location == URL(webViewUrl).withoutQueryParams()
    }

    override suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult =
        getCurrent().loadUrl(mode)

    override suspend fun openRecord(pageRef: String, startPage: URL): OpenRecordResult =
        getCurrent().openRecord(pageRef, startPage)

    override suspend fun awaitBootstrapped(): String =
        getCurrent().awaitBootstrapped()

    override suspend fun awaitJSReady() {
        getCurrent().awaitJSReady()
    }

    override suspend fun reset() {
        getCurrent().reset()
    }

    override suspend fun getWebView(): CommunityWebView =
        getCurrent().webView.value

    override suspend fun getWebChromeClient(): CommunityWebChromeClient =
        getCurrent().webChromeClient.value

    override suspend fun getJsInterfaceManager(): JsInterfaceManager =
        getCurrent().jsInterfaceManager.value

    override suspend fun getInternalBridgeJsInterface(): InternalBridgeJsInterface =
        getCurrent().internalBridgeJsInterface.value

    override suspend fun evaluateJavaScript(javaScript: String): CommunityWebView.EvaluationResult {
        return getCurrent().webView.value.evaluateJavaScript(javaScript)
    }

    override suspend fun evaluatePromise(promiseJavaScript: String): PromiseResult {
        return getCurrent().promiseJsInterface.value.eval(promiseJavaScript)
    }

    /**
     * Rebuilds the URL from protocol, host, port and path only, so both the query string and any
     * fragment drop out.
     */
    private fun URL.withoutQueryParams(): URL = URL(
        protocol,
        host,
        port,
        path
    )

    // Before freezing, suspends until the first context has been set.
    internal suspend fun getCurrent(): NavContext =
        when (isFrozen) {
            true -> navContexts[currentIdx]
            false -> first.await()
        }

    override fun iterator(): Iterator<NavContext> = navContexts.iterator()

    private fun setFirst(navContext: NavContext) {
        first.complete(navContext)
        navContexts.add(navContext)
    }

    fun freeze(first: NavContext) {
        setFirst(first)
        experience = Experience.SingleContext
        isFrozen = true
    }

    /**
     * Throws on an empty contexts list, because first() needs at least one element.
     */
    fun freeze(contexts: List<NavContext>, overflow: NavContext) {
        setFirst(contexts.first())
        navContexts.addAll(contexts.drop(1))
        navContexts.add(overflow)

        // Excludes the overflow entry, so two contexts plus the overflow give a list size of 3 and
        // OverflowSupported(2).
        experience = Experience.OverflowSupported(navContexts.size - 1)
        isFrozen = true
    }
}

interface CurrentNavDelegate {
    fun isReady(): Boolean
    suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult
    suspend fun openRecord(pageRef: String, startPage: URL): OpenRecordResult
    suspend fun awaitBootstrapped(): String
    suspend fun awaitJSReady()
    suspend fun reset()
    suspend fun getWebView(): CommunityWebView
    suspend fun getWebChromeClient(): CommunityWebChromeClient
    suspend fun getJsInterfaceManager(): JsInterfaceManager
    suspend fun getInternalBridgeJsInterface(): InternalBridgeJsInterface
    suspend fun evaluateJavaScript(javaScript: String): CommunityWebView.EvaluationResult
    suspend fun evaluatePromise(promiseJavaScript: String): PromiseResult
}

sealed class Experience {
    object SingleContext : Experience()
    data class OverflowSupported(val contextCount: Int) : Experience()
}

/**
 * Each lazy builds on first use. Reading jsInterfaceManager builds the web view, its chrome client
 * and both interfaces, and registers the interfaces.
 */
class NavContext(context: Context, val location: URL) {

    val webChromeClient = lazy { CommunityWebChromeClient() }
    val webView = lazy { CommunityWebView(context).also { it.webChromeClient = webChromeClient.value } }
    val internalBridgeJsInterface = lazy { InternalBridgeJsInterface() }
    val promiseJsInterface = lazy { PromiseJsInterface(webView.value) }
    val jsInterfaceManager = lazy {
        JsInterfaceManager(webView.value).apply {
            add(internalBridgeJsInterface.value)
            add(promiseJsInterface.value)
        }
    }

    fun loadUrl(mode: LoadUrlMode): LoadUrlResult {
        val url = if (mode is LoadUrlMode.Url) mode.url else location
        // Read only to force the interfaces to be created and registered before the page starts
        // loading.
        jsInterfaceManager.value
        webView.value.loadUrl(url.toString())
        return LoadUrlResult(url)
    }

    fun openRecord(pageRef: String, startPage: URL) =
        OpenRecordResult(loadUrl(LoadUrlMode.Url(URL(startPage, pageRef))).url)

    suspend fun awaitBootstrapped() = internalBridgeJsInterface.value.bootstrapped.await()

    suspend fun awaitJSReady() = internalBridgeJsInterface.value.jsReady.await()

    fun reset() {
        internalBridgeJsInterface.value.reset()
        // Home is not a Url mode, so loadUrl falls back to this context's own location.
        loadUrl(LoadUrlMode.Home)
    }
}
