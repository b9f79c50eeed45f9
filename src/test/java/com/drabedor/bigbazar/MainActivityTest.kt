/*
 * Tests MainActivity under Robolectric through the top-level helpers setOnline, idle and launch,
 * which AppLauncher also uses. Each test launches the activity, then drives it by calling the
 * WebViewClient, WebChromeClient, DownloadListener or network callback taken from the WebView's
 * shadow, or by clicking views and pressing back. Connectivity is faked through the capabilities
 * of the active network, and work the activity posts with a delay is run by advancing the paused
 * main looper with idle. Most assertions read the WebView shadow's records (last loaded URL and
 * reload, goBack, clearHistory and pause calls), view visibility and the latest toast.
 */
package com.drabedor.bigbazar

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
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

/**
 * The home URL the tests expect the activity to load when it has no usable link; its host is the
 * one the tests treat as the store's own.
 */
private const val STORE = "https://store.example/"

/**
 * An online network gets only the INTERNET capability and an offline one an empty set, so
 * NetworkMonitor.isOnline reads true or false; tests that need a network event call the registered
 * callback themselves.
 */
fun setOnline(online: Boolean) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/**
 * Runs every main-looper task due within the duration while moving the clock forward; with ZERO
 * only tasks already due run.
 */
fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/** Starts MainActivity as the launcher does, or from a link. */
fun launch(online: Boolean = true, link: String? = null): ActivityController<MainActivity> {
    // Connectivity is set before setup(), which takes the activity through create, start and
    // resume, so its first check already sees the chosen state.
    setOnline(online)
    // A launcher start carries no data, while a link arrives as a VIEW intent with the URL as its
    // data, as a deep link would.
    val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    else Intent(Intent.ACTION_VIEW, Uri.parse(link))
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The view is looked up on each call because a crashed WebView is swapped for a new one with
     * the same id.
     */
    private fun web(activity: MainActivity) = shadowOf(activity.findViewById<WebView>(R.id.webView))

    private fun visible(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * One host-lookup error serves every error test, so which screen appears depends on
     * connectivity alone.
     */
    private val failure = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * mainFrame false stands for a subresource such as an image, which must not replace the page
     * with the error screen.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The store loads on an online start, the user agent gains the app suffix and the bridge is
     * registered as AndroidApp.
     */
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
        // dispatchOnPreDraw returns false when no pre-draw listener holds back the first frame, so
        // the splash is released even though nothing loaded.
        assertFalse(activity.window.decorView.viewTreeObserver.dispatchOnPreDraw())
        assertTrue(visible(activity, R.id.layoutError))
        assertEquals(activity.getString(R.string.no_internet_title), text(activity, R.id.tvErrorTitle))
        assertEquals(activity.getString(R.string.no_internet_subtitle), text(activity, R.id.tvErrorSubtitle))
        // Offline, no page load is attempted at all.
        assertNull(web(activity).lastLoadedUrl)
    }

    @Test
    fun connectionBackReloadsTheFailedPageAndLossShowsTheBanner() {
        // Starts offline from a link, so the link is the page that failed to load.
        val controller = launch(online = false, link = "https://store.example/p/1")
        val activity = controller.get()
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        // single() also checks that exactly one network callback was registered.
        val callback = shadowOf(manager).networkCallbacks.single()
        callback.onAvailable(manager.activeNetwork!!)
        // The reload and toast happen as posted work, so the looper is advanced a second before
        // checking.
        idle(Duration.ofSeconds(1))
        assertFalse(visible(activity, R.id.layoutError))
        // The reload targets the failed link, not the home page.
        assertEquals("https://store.example/p/1", web(activity).lastLoadedUrl)
        assertEquals(activity.getString(R.string.back_online_text), ShadowToast.getTextOfLatestToast())
        // Losing the network while a page shows gives the banner, not the error screen.
        callback.onLost(manager.activeNetwork!!)
        idle()
        assertTrue(visible(activity, R.id.tvOfflineBanner))
        callback.onAvailable(manager.activeNetwork!!)
        idle()
        assertFalse(visible(activity, R.id.tvOfflineBanner))
        controller.destroy()
        // Destroying the activity must unregister its callback, leaving none behind.
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
    }

    @Test
    fun retryShowsItsSpinnerThenReloadsOnlineOrShowsTheBannerOffline() {
        val activity = launch(online = false).get()
        val retry = activity.findViewById<Button>(R.id.btnRetry)
        // Offline, the click first shows the retry spinner and disables the button.
        retry.performClick()
        assertTrue(visible(activity, R.id.pbRetry))
        assertFalse(retry.isEnabled)
        // After a second the check has run: still offline, so the error stays, the banner appears
        // and the button returns to its normal text and state.
        idle(Duration.ofSeconds(1))
        assertTrue(visible(activity, R.id.tvOfflineBanner))
        assertTrue(visible(activity, R.id.layoutError))
        assertTrue(retry.isEnabled)
        assertEquals(activity.getString(R.string.try_again), retry.text.toString())
        assertFalse(visible(activity, R.id.pbRetry))
        setOnline(true)
        // Online now, the retry loads the home page within two seconds and hides the error screen.
        retry.performClick()
        idle(Duration.ofSeconds(2))
        assertFalse(visible(activity, R.id.layoutError))
        assertEquals(STORE, web(activity).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsOnlineAndShowsTheBannerOffline() {
        val activity = launch().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read by reflection; the test breaks if the library renames that field.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        refresh.onRefresh()
        // Online, one refresh gives exactly one WebView reload.
        assertEquals(1, web(activity).reloadInvocations)
        setOnline(false)
        // The spinner is set by hand so the test can see the offline branch turn it off again.
        swipe.isRefreshing = true
        refresh.onRefresh()
        // Offline, the count stays at 1: no reload, the spinner stops and the banner shows.
        assertEquals(1, web(activity).reloadInvocations)
        assertFalse(swipe.isRefreshing)
        assertTrue(visible(activity, R.id.tvOfflineBanner))
    }

    @Test
    fun linksStayInTheWebViewOrLeaveTheAppWithTheRightIntent() {
        val activity = launch().get()
        val client = web(activity).webViewClient
        val webView = activity.findViewById<WebView>(R.id.webView)
        // The store's own host and a payment host's subdomain return false, so the WebView loads
        // them.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://store.example/shop")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.paypal.com/pay?id=1")))
        // Other hosts and non-web schemes return true and start a VIEW intent carrying the URL
        // unchanged.
        for (url in listOf("https://other.example/a", "tel:+15550100", "mailto:help@store.example")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        // From here startActivity throws when no activity resolves the intent, as for the intent:
        // link naming an uninstalled package.
        shadowOf(activity.application).checkActivities(true)
        // The router swallows that failure and still returns true, so nothing starts and the
        // WebView stays on the store.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;package=none.app;end")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(STORE, web(activity).lastLoadedUrl)
    }

    @Test
    fun newWindowLinksToTheStoreLoadInTheWebViewAndOthersOpenTheBrowser() {
        val activity = launch().get()
        val chrome = web(activity).webChromeClient
        // An opener that answers the activity's request for the link's href by writing a store URL
        // into the message data, with a main-looper handler to build that message on.
        val opener = object : WebView(activity) {
            override fun getHandler() = Handler(Looper.getMainLooper())
            override fun requestFocusNodeHref(hrefMsg: Message?) {
                hrefMsg?.data?.putString("url", "https://store.example/sale")
            }
        }
        // With no result message, the store link found through the opener loads in the main
        // WebView.
        assertTrue(chrome.onCreateWindow(opener, false, true, null))
        assertEquals("https://store.example/sale", web(activity).lastLoadedUrl)

        // The second case takes the transport path: the activity puts a new WebView in the
        // transport and sends the message, which idle delivers.
        val transport = WebView(activity).WebViewTransport()
        val resultMsg = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(chrome.onCreateWindow(activity.findViewById(R.id.webView), false, true, resultMsg))
        idle()
        val windowView = transport.webView
        // The popup's client sends an off-store link to another app, and the main WebView keeps
        // the store page.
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
        // Path matching ignores case, so "/Checkout/" turns pull-to-refresh off.
        client.onPageStarted(webView, "https://store.example/Checkout/", null)
        assertFalse(swipe.isEnabled)
        client.onPageStarted(webView, "https://store.example/shop", null)
        assertTrue(swipe.isEnabled)
        // A payment host turns it off as well, though its path matches no checkout path.
        client.onPageStarted(webView, "https://www.paypal.com/pay", null)
        assertFalse(swipe.isEnabled)
        client.onPageFinished(webView, "https://store.example/shop")
        assertFalse(web(activity).wasClearHistoryCalled())
        // This URL holds both a checkout and a success path; finishing a success page clears the
        // history.
        client.onPageFinished(webView, "https://store.example/checkout/order-received/7")
        assertTrue(web(activity).wasClearHistoryCalled())
    }

    @Test
    fun deepLinksOpenOnlyTheStoresOwnHost() {
        // A link on the store's host loads as given.
        assertEquals("https://store.example/p/1", web(launch(link = "https://store.example/p/1").get()).lastLoadedUrl)
        // Another host, and at 430 a subdomain of the store, fall back to the home page, so the
        // host must match exactly.
        assertEquals(STORE, web(launch(link = "https://other.example/p/1").get()).lastLoadedUrl)
        val controller = launch(link = "https://shop.store.example/p/1")
        assertEquals(STORE, web(controller.get()).lastLoadedUrl)
        // A later link through onNewIntent loads when on the store host; at 434 another host is
        // ignored and the page stays on p/2.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/p/2")))
        assertEquals("https://store.example/p/2", web(controller.get()).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/p/3")))
        assertEquals("https://store.example/p/2", web(controller.get()).lastLoadedUrl)
    }

    @Test
    fun fileInputHandsTheChosenFilesOrNullToThePage() {
        val activity = launch().get()
        val chrome = web(activity).webChromeClient
        val picker = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = picker
        }
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }
        // The second request answers the first, still open one with null, which becomes the first
        // entry of answers.
        assertTrue(chrome.onShowFileChooser(null, callback, params))
        assertTrue(chrome.onShowFileChooser(null, callback, params))
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        // Two files come back as clip data, so both reach the page in order rather than only the
        // single data URI.
        val chosen = Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, chosen)
        assertEquals(listOf(null, listOf(a, b)), answers)
        chrome.onShowFileChooser(null, callback, params)
        // The picker intent is exactly the one createIntent returned.
        assertEquals(picker, shadowOf(activity).nextStartedActivityForResult.intent)
        // A cancelled picker answers the open request with null.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, listOf(a, b), null), answers)
    }

    @Test
    fun downloadLinksReachDownloadManagerAndBlobLinksFail() {
        val activity = launch().get()
        val url = "https://store.example/files/invoice.pdf"
        // The cookie set for the URL must reach the request's Cookie header.
        CookieManager.getInstance().setCookie(url, "session=abc")
        web(activity).downloadListener.onDownloadStart(url, "agent", "attachment; filename=invoice.pdf", "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertEquals("application/pdf", request.mimeType)
        // The saved file takes the name from Content-Disposition.
        assertEquals("invoice.pdf", request.destination.lastPathSegment)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("session=abc") })
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
        // A blob: URL makes the request constructor throw, so the queue stays at one request and
        // the failure toast shows.
        web(activity).downloadListener.onDownloadStart("blob:https://store.example/1", "agent", null, "image/png", 10)
        assertEquals(1, manager.requestCount)
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mainFrameErrorsShowTheErrorScreenAndSubresourceErrorsDoNot() {
        val activity = launch().get()
        val client = web(activity).webViewClient
        val webView = activity.findViewById<WebView>(R.id.webView)
        // A subresource failure leaves the error screen hidden.
        client.onReceivedError(webView, request("https://store.example/logo.png", mainFrame = false), failure)
        assertFalse(visible(activity, R.id.layoutError))
        setOnline(false)
        // A main-frame failure while offline shows the no-internet texts; the same failure online
        // at 495 shows the server-error texts.
        client.onReceivedError(webView, request(STORE), failure)
        assertTrue(visible(activity, R.id.layoutError))
        assertEquals(activity.getString(R.string.no_internet_subtitle), text(activity, R.id.tvErrorSubtitle))
        setOnline(true)
        client.onReceivedError(webView, request(STORE), failure)
        assertEquals(activity.getString(R.string.server_error_title), text(activity, R.id.tvErrorTitle))
        assertEquals(activity.getString(R.string.server_error_subtitle), text(activity, R.id.tvErrorSubtitle))
        setOnline(false)
        client.onReceivedError(webView, request(STORE), failure)
        var cancelled = false
        // An SSL error is cancelled and shows the server-error title even while offline, replacing
        // the no-internet screen.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
        assertEquals(activity.getString(R.string.server_error_title), text(activity, R.id.tvErrorTitle))
    }

    @Test
    fun networkSettingsButtonOpensTheConnectivityPanel() {
        val activity = launch(online = false).get()
        // The settings button opens the system internet connectivity panel.
        activity.findViewById<View>(R.id.btnNetworkSettings).performClick()
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun progressBarStartsAtTenFollowsProgressAndHidesAtHundred() {
        val activity = launch().get()
        val bar = activity.findViewById<ProgressBar>(R.id.progressBar)
        val webView = activity.findViewById<WebView>(R.id.webView)
        // A page start sets the bar to 10 and shows it; progress then follows the page, and at 100
        // the bar is gone.
        web(activity).webViewClient.onPageStarted(webView, STORE, null)
        assertEquals(10, bar.progress)
        assertEquals(View.VISIBLE, bar.visibility)
        web(activity).webChromeClient.onProgressChanged(webView, 60)
        assertEquals(60, bar.progress)
        web(activity).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun backGoesBackThenHomeThenAsksBeforeExiting() {
        val activity = launch(link = "https://store.example/p/1").get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        web(activity).pushEntryToHistory(STORE)
        web(activity).pushEntryToHistory("https://store.example/p/1")
        // The error screen now covers a page with history behind it.
        web(activity).webViewClient.onReceivedError(webView, request("https://store.example/p/1"), failure)
        activity.onBackPressedDispatcher.onBackPressed()
        // Back calls goBack and, after the looper runs, hides the error and shows the WebView
        // again.
        idle(Duration.ofSeconds(1))
        assertEquals(1, web(activity).goBackInvocations)
        assertFalse(visible(activity, R.id.layoutError))
        assertTrue(webView.isShown)
        web(activity).pushEntryToHistory("https://store.example/p/2")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, web(activity).goBackInvocations)
        // With history cleared and a page other than the home page showing, back loads the home
        // page instead of going back.
        webView.clearHistory()
        webView.loadUrl("https://store.example/p/2")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(STORE, web(activity).lastLoadedUrl)
        // On the home page the first back only shows a toast and the second finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(activity.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fullscreenVideoCoversTheWebViewUntilHiddenOrBackIsPressed() {
        val activity = launch().get()
        val container = activity.findViewById<ViewGroup>(R.id.customViewContainer)
        val webView = activity.findViewById<WebView>(R.id.webView)
        val video = View(activity)
        var hidden = 0
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        // The video view goes into the container and the WebView is hidden while it plays.
        web(activity).webChromeClient.onShowCustomView(video, callback)
        assertEquals(video, container.getChildAt(0))
        assertTrue(container.isShown)
        assertEquals(View.GONE, webView.visibility)
        // Back leaves fullscreen, tells the page once through the callback and does not finish the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, container.childCount)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(1, hidden)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun locationPromptsAreAnsweredAtOnceOrAfterThePermissionIsAsked() {
        val activity = launch().get()
        val answers = mutableListOf<Boolean>()
        // Only answers for the store's origin are recorded.
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> if (origin == STORE) answers.add(allow) }
        // Without the permission the answer waits while the activity asks for
        // ACCESS_FINE_LOCATION.
        web(activity).webChromeClient.onGeolocationPermissionsShowPrompt(STORE, callback)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        assertTrue(answers.isEmpty())
        // A denied request answers the page with false.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(false), answers)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Once granted, a new prompt is answered true at once, without asking again.
        web(activity).webChromeClient.onGeolocationPermissionsShowPrompt(STORE, callback)
        assertEquals(listOf(false, true), answers)
    }

    @Test
    fun aNewWebViewTakesTheCrashedOnesPlaceAndLoadsTheFailedPage() {
        val activity = launch(link = "https://store.example/p/1").get()
        val old = activity.findViewById<WebView>(R.id.webView)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val index = swipe.indexOfChild(old)
        // Padding is set so the test can check that the replacement takes it over.
        old.setPadding(0, 24, 0, 48)
        // Returning true tells the system the app dealt with the dead renderer, so the app is not
        // killed along with it.
        assertTrue(web(activity).webViewClient.onRenderProcessGone(old, null))
        // The replacement sits at the same index in the swipe layout, and the old WebView is
        // destroyed.
        val replacement = swipe.getChildAt(index) as WebView
        assertTrue(replacement !== old && shadowOf(old).wasDestroyCalled())
        assertEquals(old.layoutParams, replacement.layoutParams)
        assertEquals(listOf(24, 48), listOf(replacement.paddingTop, replacement.paddingBottom))
        // The replacement reloads the page that was showing and gets its own client.
        assertEquals("https://store.example/p/1", shadowOf(replacement).lastLoadedUrl)
        assertTrue(shadowOf(replacement).webViewClient is WebViewClient)
        idle(Duration.ofSeconds(1))
        // After the looper runs, the new view is laid out to the swipe layout's full width.
        assertEquals(swipe.width, replacement.measuredWidth)
    }

    @Test
    fun recreationDoesNotReloadTheLinkAndPausePausesTheWebView() {
        val controller = launch(link = "https://store.example/p/1")
        // Pausing the activity pauses its WebView.
        controller.pause()
        assertTrue(web(controller.get()).wasOnPauseCalled())
        controller.recreate()
        // The recreated activity's WebView has loaded no URL, so the link is not opened a second
        // time.
        assertNull(web(controller.get()).lastLoadedUrl)
    }

    @Test
    fun theCacheIsClearedOnTheFirstRunOnly() {
        // Robolectric gives each test a fresh application, so the first launch in any test is a
        // first run and clears the cache; the second launch does not.
        assertTrue(web(launch().get()).wasClearCacheCalled())
        assertFalse(web(launch().get()).wasClearCacheCalled())
    }
}
