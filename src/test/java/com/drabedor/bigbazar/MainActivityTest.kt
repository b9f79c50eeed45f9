package com.drabedor.bigbazar

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.Handler
import android.os.Message
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

private const val STORE = "https://store.example/"

fun setOnline(online: Boolean) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/** Starts MainActivity as the launcher does, or from a link. */
fun launch(online: Boolean = true, link: String? = null): ActivityController<MainActivity> {
    setOnline(online)
    val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    else Intent(Intent.ACTION_VIEW, Uri.parse(link))
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun web(activity: MainActivity) = shadowOf(activity.findViewById<WebView>(R.id.webView))

    private fun visible(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchedOnlineLoadsTheStoreWithTheAppUserAgentAndBridge() {
        val activity = launch().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals(STORE, web(activity).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" BigBazaarApp/1.0.0 (Android)"))
        assertTrue(web(activity).getJavascriptInterface("AndroidApp") is WebAppInterface)
    }

    @Test
    fun offlineStartReleasesTheSplashAndShowsNoInternet() {
        val activity = launch(online = false).get()
        assertFalse(activity.window.decorView.viewTreeObserver.dispatchOnPreDraw())
        assertTrue(visible(activity, R.id.layoutError))
        assertEquals(activity.getString(R.string.no_internet_title), text(activity, R.id.tvErrorTitle))
        assertEquals(activity.getString(R.string.no_internet_subtitle), text(activity, R.id.tvErrorSubtitle))
        assertNull(web(activity).lastLoadedUrl)
    }

    @Test
    fun connectionBackReloadsTheFailedPageAndLossShowsTheBanner() {
        val controller = launch(online = false, link = "https://store.example/p/1")
        val activity = controller.get()
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val callback = shadowOf(manager).networkCallbacks.single()
        callback.onAvailable(manager.activeNetwork!!)
        idle(Duration.ofSeconds(1))
        assertFalse(visible(activity, R.id.layoutError))
        assertEquals("https://store.example/p/1", web(activity).lastLoadedUrl)
        assertEquals(activity.getString(R.string.back_online_text), ShadowToast.getTextOfLatestToast())
        callback.onLost(manager.activeNetwork!!)
        idle()
        assertTrue(visible(activity, R.id.tvOfflineBanner))
        callback.onAvailable(manager.activeNetwork!!)
        idle()
        assertFalse(visible(activity, R.id.tvOfflineBanner))
        controller.destroy()
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
    }

    @Test
    fun retryShowsItsSpinnerThenReloadsOnlineOrShowsTheBannerOffline() {
        val activity = launch(online = false).get()
        val retry = activity.findViewById<Button>(R.id.btnRetry)
        retry.performClick()
        assertTrue(visible(activity, R.id.pbRetry))
        assertFalse(retry.isEnabled)
        idle(Duration.ofSeconds(1))
        assertTrue(visible(activity, R.id.tvOfflineBanner))
        assertTrue(visible(activity, R.id.layoutError))
        assertTrue(retry.isEnabled)
        assertEquals(activity.getString(R.string.try_again), retry.text.toString())
        assertFalse(visible(activity, R.id.pbRetry))
        setOnline(true)
        retry.performClick()
        idle(Duration.ofSeconds(2))
        assertFalse(visible(activity, R.id.layoutError))
        assertEquals(STORE, web(activity).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsOnlineAndShowsTheBannerOffline() {
        val activity = launch().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        refresh.onRefresh()
        assertEquals(1, web(activity).reloadInvocations)
        setOnline(false)
        swipe.isRefreshing = true
        refresh.onRefresh()
        assertEquals(1, web(activity).reloadInvocations)
        assertFalse(swipe.isRefreshing)
        assertTrue(visible(activity, R.id.tvOfflineBanner))
    }

    @Test
    fun linksStayInTheWebViewOrLeaveTheAppWithTheRightIntent() {
        val activity = launch().get()
        val client = web(activity).webViewClient
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://store.example/shop")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.paypal.com/pay?id=1")))
        for (url in listOf("https://other.example/a", "tel:+15550100", "mailto:help@store.example")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;package=none.app;end")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(STORE, web(activity).lastLoadedUrl)
    }

    @Test
    fun newWindowLinksToTheStoreLoadInTheWebViewAndOthersOpenTheBrowser() {
        val activity = launch().get()
        val chrome = web(activity).webChromeClient
        val opener = object : WebView(activity) {
            override fun getHandler() = Handler(Looper.getMainLooper())
            override fun requestFocusNodeHref(hrefMsg: Message?) {
                hrefMsg?.data?.putString("url", "https://store.example/sale")
            }
        }
        assertTrue(chrome.onCreateWindow(opener, false, true, null))
        assertEquals("https://store.example/sale", web(activity).lastLoadedUrl)

        val transport = WebView(activity).WebViewTransport()
        val resultMsg = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(chrome.onCreateWindow(activity.findViewById(R.id.webView), false, true, resultMsg))
        idle()
        val windowView = transport.webView
        assertTrue(shadowOf(windowView).webViewClient.shouldOverrideUrlLoading(windowView, request("https://other.example/x")))
        assertEquals("https://other.example/x", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("https://store.example/sale", web(activity).lastLoadedUrl)
    }

    @Test
    fun checkoutPagesTurnOffPullToRefreshAndSuccessPagesClearHistory() {
        val activity = launch().get()
        val client = web(activity).webViewClient
        val webView = activity.findViewById<WebView>(R.id.webView)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        client.onPageStarted(webView, "https://store.example/Checkout/", null)
        assertFalse(swipe.isEnabled)
        client.onPageStarted(webView, "https://store.example/shop", null)
        assertTrue(swipe.isEnabled)
        client.onPageStarted(webView, "https://www.paypal.com/pay", null)
        assertFalse(swipe.isEnabled)
        client.onPageFinished(webView, "https://store.example/shop")
        assertFalse(web(activity).wasClearHistoryCalled())
        client.onPageFinished(webView, "https://store.example/checkout/order-received/7")
        assertTrue(web(activity).wasClearHistoryCalled())
    }

    @Test
    fun deepLinksOpenOnlyTheStoresOwnHost() {
        assertEquals("https://store.example/p/1", web(launch(link = "https://store.example/p/1").get()).lastLoadedUrl)
        assertEquals(STORE, web(launch(link = "https://other.example/p/1").get()).lastLoadedUrl)
        val controller = launch(link = "https://shop.store.example/p/1")
        assertEquals(STORE, web(controller.get()).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/p/2")))
        assertEquals("https://store.example/p/2", web(controller.get()).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/p/3")))
        assertEquals("https://store.example/p/2", web(controller.get()).lastLoadedUrl)
    }
}
