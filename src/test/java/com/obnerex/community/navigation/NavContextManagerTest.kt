/*
 * Robolectric tests of NavContextManager. They check tab selection among several frozen tabs. They
 * also check a single frozen tab that serves evaluations requested before it existed, tracks
 * whether it is at home and resets its bridge.
 */
package com.obnerex.community.navigation

import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.webview.PromiseJsInterface
import java.net.URL
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavContextManagerTest {

    private val manager = NavContextManager()
    private fun tab() = NavContext(getApplication(), URL("http://c/a"))
    private suspend fun atHome() = manager.isCurrentTabAtHome()

    @Test
    fun currentIdxChoosesAmongTabs() = runBlocking {
        val b = tab()
        // A two-tab list gives OverflowSupported(2), and currentIdx then picks b by its position
        // in that list.
        manager.freeze(listOf(tab(), b), tab())
        assertEquals(Experience.OverflowSupported(2), manager.experience)
        manager.currentIdx = 1
        manager.loadUrl(LoadUrlMode.Home)
        assertEquals("http://c/a", b.webView.value.url)
    }

    @Test
    fun singleTabServesEarlyCallsAndItsPage() = runBlocking {
        // Both calls begin before any tab is frozen. The yield lets them suspend, so they must
        // still be served once freeze runs.
        val promise = async { manager.evaluatePromise("f()") }
        val value = async { manager.evaluateJavaScript("1") }
        yield()
        manager.freeze(tab())
        assertEquals(Experience.SingleContext, manager.experience)
        assertEquals(false, atHome())
        manager.openRecord("/a?x=1", URL("http://c/s/"))
        assertEquals(true, atHome())
        manager.loadUrl(LoadUrlMode.Url(URL("http://c/b")))
        assertEquals(false, atHome())

        val page = shadowOf(manager.getWebView())
        // Lets the pending evaluations reach the page before their callbacks are answered by hand.
        yield()
        page.lastEvaluatedJavascriptCallback.onReceiveValue("1")
        (page.getJavascriptInterface("PromiseJsInterface") as PromiseJsInterface).settle(1, null, "no")
        assertEquals("1", value.await().value)
        assertEquals("no", promise.await().error)

        val bridge = manager.getInternalBridgeJsInterface()
        bridge.onBootstrapped("p")
        assertEquals("p", manager.awaitBootstrapped())
        // After reset, the same bridge object holds a fresh, uncompleted deferred, and the tab
        // counts as at home again.
        manager.reset()
        assertEquals(false, bridge.bootstrapped.isCompleted)
        assertEquals(true, atHome())
    }
}
