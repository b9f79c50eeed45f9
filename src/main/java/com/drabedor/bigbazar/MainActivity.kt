/*
 * Hosts a single WebView storefront inside a SwipeRefreshLayout, with an error layout, an offline
 * banner and a full-screen container layered around it. onCreate wires the views, insets, WebView
 * clients, refresh, error buttons, back handling and a NetworkMonitor, then either loads a
 * HOST_DOMAIN deep link or BASE_URL, or shows the offline error at once. Every failed main-frame
 * load goes through showErrorView, which records lastFailedUrl. Retry, the monitor's onAvailable
 * callback and renderer recovery later read a URL back and reload it. pageReady holds the splash
 * screen and is set by the first visible page commit, by the offline start path, or by a 3-second
 * fallback.
 */
package com.drabedor.bigbazar

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

class MainActivity : AppCompatActivity() {

    companion object {
        private const val BASE_URL = "https://store.example/"
        const val HOST_DOMAIN = "store.example"
    }

    private lateinit var rootContainer: ViewGroup
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvOfflineBanner: TextView
    private lateinit var layoutError: LinearLayout
    private lateinit var ivErrorIcon: ImageView
    private lateinit var tvErrorTitle: TextView
    private lateinit var tvErrorSubtitle: TextView
    private lateinit var btnRetry: Button
    private lateinit var pbRetry: ProgressBar
    private lateinit var btnNetworkSettings: TextView
    private lateinit var customViewContainer: ViewGroup

    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var fileUploadHelper: FileUploadHelper
    private val mainHandler = Handler(Looper.getMainLooper())

    // Keep reference to WebChromeClient for backward navigation override from Activity
    private lateinit var webChromeClientInstance: WebChromeClient

    /**
     * Non-null only while a full-screen view from WebChromeClient is attached to
     * customViewContainer; back handling checks it first.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Set by every showErrorView call and reused by retry and by reconnect, so the page that
     * failed is the one retried.
     */
    private var lastFailedUrl: String? = null
    /**
     * Time of the last back press that showed the exit toast; 0 until then.
     */
    private var backPressedTime: Long = 0
    /**
     * One pending slot for a web geolocation prompt waiting on the system permission dialog; a
     * second prompt before the result arrives overwrites the first.
     */
    private var locationPermissionCallback: GeolocationPermissions.Callback? = null
    private var locationPermissionOrigin: String? = null
    private var pageReady: Boolean = false

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires. The result is passed to the parked callback with retain set to
     * false, and then both slots are cleared.
     */
    private val requestLocationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        locationPermissionCallback?.invoke(locationPermissionOrigin, isGranted, false)
        locationPermissionCallback = null
        locationPermissionOrigin = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate so the splash theme is swapped
        // correctly.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)

        // Content draws behind the system bars, so setupEdgeToEdge pads the views by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        initViews()
        setupEdgeToEdge()
        // Runs after initViews because it touches the lateinit webView, and before any URL is
        // loaded so a stale cache is never served.
        checkAppVersionCacheClear()

        // The splash stays up until pageReady becomes true. The delayed post guarantees it leaves
        // after 3 s even if no page ever commits.
        splashScreen.setKeepOnScreenCondition { !pageReady }
        mainHandler.postDelayed({ pageReady = true }, 3000L)

        // Created before setupWebView, whose chrome client forwards file chooser requests to it.
        fileUploadHelper = FileUploadHelper(this)
        setupWebView()
        setupSwipeRefresh()
        setupErrorView()
        setupBackNavigation()
        setupNetworkMonitor()

        if (savedInstanceState != null) {
            // Restores the back/forward list and current page, so no explicit loadUrl is needed on
            // this path.
            webView.restoreState(savedInstanceState)
        } else {
            // Handle deep link intent URL
            val intentUrl = intent?.data
            val targetUrl = if (intentUrl != null && intentUrl.host == HOST_DOMAIN)
                intentUrl.toString() else BASE_URL

            if (NetworkMonitor.isOnline(this)) {
                webView.loadUrl(targetUrl)
            } else {
                // Releases the splash immediately so the offline error is not hidden behind it for
                // 3 s.
                pageReady = true
                showErrorView(targetUrl, isServerError = false)
            }
        }
    }

    private fun initViews() {
        rootContainer = findViewById(R.id.rootContainer)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        tvOfflineBanner = findViewById(R.id.tvOfflineBanner)
        layoutError = findViewById(R.id.layoutError)
        ivErrorIcon = findViewById(R.id.ivErrorIcon)
        tvErrorTitle = findViewById(R.id.tvErrorTitle)
        tvErrorSubtitle = findViewById(R.id.tvErrorSubtitle)
        btnRetry = findViewById(R.id.btnRetry)
        pbRetry = findViewById(R.id.pbRetry)
        btnNetworkSettings = findViewById(R.id.btnNetworkSettings)
        customViewContainer = findViewById(R.id.customViewContainer)
    }

    private fun setupEdgeToEdge() {
        val insetsController = WindowInsetsControllerCompat(window, rootContainer)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true

        // With a 24 px status bar and a 48 px navigation bar, the WebView gets 24 top and 48
        // bottom padding. The banner gets 32 top and 8 bottom, and the error layout gets 56 top
        // and 80 bottom.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { _, insets ->
            val statusBarInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val navBarInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            
            progressBar.setPadding(0, statusBarInset, 0, 0)
            tvOfflineBanner.setPadding(
                tvOfflineBanner.paddingLeft,
                statusBarInset + 8,
                tvOfflineBanner.paddingRight,
                8
            )
            
            webView.setPadding(0, statusBarInset, 0, navBarInset)
            
            layoutError.setPadding(
                layoutError.paddingLeft,
                statusBarInset + 32,
                layoutError.paddingRight,
                navBarInset + 32
            )
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    private fun checkAppVersionCacheClear() {
        val sharedPref = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Defaults to -1 when nothing has been stored, so the very first launch always counts as a
        // version change.
        val lastVersionCode = sharedPref.getInt("last_version_code", -1)
        val currentVersionCode = 1

        // For example, stored -1 differs from 1, so the cache is cleared and 1 is written. Later
        // launches read 1 and skip the clear.
        if (lastVersionCode != currentVersionCode) {
            // Clear WebView cache after an app update
            webView.clearCache(true)
            with(sharedPref.edit()) {
                putInt("last_version_code", currentVersionCode)
                apply()
            }
        }
    }

    /**
     * Configures whichever instance webView currently points to. It is called again for the
     * replacement after a renderer crash, so every setting, bridge, listener and client is
     * reinstalled there.
     */
    private fun setupWebView() {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT  // Use cache unless expired
        settings.loadsImagesAutomatically = true
        settings.mediaPlaybackRequiresUserGesture = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.textZoom = 100
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // Multiple-window support routes target=_blank links and window.open calls to
        // onCreateWindow instead of navigating in place.
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true

        // Append custom user agent
        val defaultUserAgent = settings.userAgentString
        // The default string is kept and only suffixed, so server-side browser detection still
        // sees the usual WebView tokens.
        settings.userAgentString = "$defaultUserAgent BigBazaarApp/1.0.0 (Android)"

        // Cookie Management
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView instance, which is one reason this
        // method runs again for a recreated view.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Disable algorithmic darkening where AndroidX WebKit supports it
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.settings, false)
        }

        // Bridge Javascript Interface
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidApp")

        // Download Listener
        webView.setDownloadListener(DownloadHelper(this))

        // Web Client
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // UrlRouter returning true means it handled the URL and the WebView does not load
                // it. False, or a request with no URL, lets the WebView load normally.
                return UrlRouter.routeUrl(this@MainActivity, request?.url?.toString() ?: return false)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
                // Starts at 10 so the bar is visible at once; onProgressChanged then takes over.
                progressBar.progress = 10

                // Disable SwipeRefresh on sensitive or payment URLs
                val isSensitive = url != null && (
                        AppConfig.SENSITIVE_PATHS.any { url.lowercase().contains(it) } ||
                        AppConfig.PAYMENT_HOSTS.any { url.lowercase().contains(it) }
                )
                // Matching is a substring test on the lowercased URL, so any entry appearing
                // anywhere in the path or host disables pull-to-refresh for that page.
                swipeRefreshLayout.isEnabled = !isSensitive

                // Toggle network cache mode dynamically
                val isOnline = NetworkMonitor.isOnline(this@MainActivity)
                // The mode is chosen at each page start, so while offline the following loads
                // prefer cached copies and fall back to network only on a cache miss.
                if (!isOnline) {
                    webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                } else {
                    webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                // Stops the refresh spinner started by a pull gesture.
                swipeRefreshLayout.isRefreshing = false

                // Clear history if page reached a success page to prevent going back to sensitive/gateways
                if (url != null && AppConfig.SUCCESS_PATHS.any { url.lowercase().contains(it) }) {
                    // After this, canGoBack is false, so the back handler falls through to its
                    // go-home or exit logic instead of returning to the payment pages.
                    webView.clearHistory()
                }
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                // The first visible commit of any page releases the splash screen.
                pageReady = true
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Subresource failures such as images or scripts are ignored. If the device is
                // still online, the server-error text is shown; otherwise the no-internet text is
                // shown.
                if (request?.isForMainFrame == true) {
                    val failedUrl = request.url.toString()
                    val online = NetworkMonitor.isOnline(this@MainActivity)
                    showErrorView(failedUrl, isServerError = online)
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // SSL Error: Prevent page loading to protect user, show server error view
                handler?.cancel()
                // Falls back to the error's URL, then the current page, then BASE_URL, so retry
                // always has a target.
                val failedUrl = error?.url ?: webView.url ?: BASE_URL
                showErrorView(failedUrl, isServerError = true)
            }

            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                // Renderer crash recovery
                val failedUrl = webView.url ?: BASE_URL
                // The child index is kept so the replacement sits in the same place among its
                // siblings.
                val parent = webView.parent as ViewGroup
                val index = parent.indexOfChild(webView)
                parent.removeView(webView)
                webView.destroy()
                // A new WebView takes the destroyed one's place, layout params and inset padding.
                webView = WebView(this@MainActivity).also {
                    parent.addView(it, index, webView.layoutParams)
                    it.setPadding(webView.paddingLeft, webView.paddingTop, webView.paddingRight, webView.paddingBottom)
                }
                // SwipeRefreshLayout lays out only the child that it found first; it must find the new one.
                SwipeRefreshLayout::class.java.getDeclaredField("mTarget").apply { isAccessible = true }.set(swipeRefreshLayout, null)
                // This also replaces the WebChromeClient stored in webChromeClientInstance, so
                // back handling targets the new view's client.
                setupWebView() // Configure the new WebView
                webView.loadUrl(failedUrl)
                // Returning true tells the framework the loss was handled, so the app process is
                // not killed.
                return true // Do not terminate the whole app
            }
        }

        // Store WebChromeClient anonymous instance so onBackPressed can close custom view
        webChromeClientInstance = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress
                // Hidden at 100 and shown again when a later navigation reports lower progress.
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                } else if (progressBar.visibility == View.GONE) {
                    progressBar.visibility = View.VISIBLE
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // The helper's boolean is returned as is, telling WebView whether it took
                // ownership of filePathCallback.
                return fileUploadHelper.onShowFileChooser(filePathCallback, fileChooserParams)
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // A second show request while one is active hides the current view, and the
                // incoming view and callback are not stored.
                if (customView != null) {
                    onHideCustomView()
                    return
                }
                customView = view
                customViewCallback = callback
                customViewContainer.addView(view)
                customViewContainer.visibility = View.VISIBLE
                webView.visibility = View.GONE
            }

            override fun onHideCustomView() {
                if (customView == null) return
                customViewContainer.removeView(customView)
                customViewContainer.visibility = View.GONE
                webView.visibility = View.VISIBLE
                // State is cleared before notifying WebView, so a re-entrant hide call returns
                // early at the null check.
                customView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                val isGranted = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

                // With the system permission already held, the origin is allowed for this request
                // only (retain false). Otherwise the callback is parked until
                // requestLocationLauncher reports a result.
                if (isGranted) {
                    callback?.invoke(origin, true, false)
                } else {
                    locationPermissionCallback = callback
                    locationPermissionOrigin = origin
                    requestLocationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Intercept new window opens ("target=_blank") by extracting URL and routing
                val href = view?.handler?.obtainMessage()
                // requestFocusNodeHref fills the message's data bundle with the focused link's
                // "url", if there is one.
                view?.requestFocusNodeHref(href)
                val windowUrl = href?.data?.getString("url")
                // A script-opened window has no focused link, so the URL is empty here and is
                // taken from the temporary view's first navigation instead.
                if (windowUrl.isNullOrEmpty()) {
                    // URL unknown: hand a temporary WebView to the new window and route its first navigation
                    val tempWebView = WebView(this@MainActivity).apply {
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(v: WebView?, req: WebResourceRequest?): Boolean {
                                val routedUrl = req?.url?.toString() ?: return false
                                // URLs that UrlRouter does not handle load in the main WebView,
                                // not in a new window.
                                if (!UrlRouter.routeUrl(this@MainActivity, routedUrl)) webView.loadUrl(routedUrl)
                                v?.destroy() // The temporary WebView is done once its URL is handed on
                                return true
                            }
                        }
                    }
                    // Handing the temporary view through the transport message is how WebView
                    // attaches the new window to it.
                    val transport = resultMsg?.obj as? WebView.WebViewTransport
                    transport?.webView = tempWebView
                    resultMsg?.sendToTarget()
                    return true
                }

                // Route the extracted URL
                if (!UrlRouter.routeUrl(this@MainActivity, windowUrl)) webView.loadUrl(windowUrl)
                return true
            }
        }
        webView.webChromeClient = webChromeClientInstance
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(this, R.color.brand_orange),
            ContextCompat.getColor(this, R.color.brand_blue)
        )
        // Child scroll check to ensure SwipeRefresh only activates when at the top of WebPage
        swipeRefreshLayout.setOnChildScrollUpCallback { _, _ ->
            webView.canScrollVertically(-1)
        }

        swipeRefreshLayout.setOnRefreshListener {
            val online = NetworkMonitor.isOnline(this)
            if (online) {
                webView.reload()
            } else {
                swipeRefreshLayout.isRefreshing = false
                // Offline refresh only shows the banner; the current page is left as it is.
                showOfflineBanner()
            }
        }
    }

    private fun setupErrorView() {
        // Start subtle floating icon animation
        startFloatingAnimation(ivErrorIcon)

        btnRetry.setOnClickListener {
            // The label is blanked so the small progress bar shows in its place, and the button is
            // disabled to block repeated taps during the 1-second wait.
            btnRetry.text = ""
            pbRetry.visibility = View.VISIBLE
            btnRetry.isEnabled = false

            mainHandler.postDelayed({
                // Connectivity is checked only after the delay, so a network that comes up during
                // the wait counts.
                val isOnline = NetworkMonitor.isOnline(this)
                btnRetry.text = getString(R.string.try_again)
                pbRetry.visibility = View.GONE
                btnRetry.isEnabled = true

                if (isOnline) {
                    hideErrorView()
                    // Same fallback order as elsewhere: the failed URL, then the current page,
                    // then home.
                    val target = lastFailedUrl ?: webView.url ?: BASE_URL
                    webView.loadUrl(target)
                } else {
                    showOfflineBanner()
                }
            }, 1000)
        }

        btnNetworkSettings.setOnClickListener {
            try {
                // API 29 and later opens the connectivity panel, older versions open Wi-Fi
                // settings, and the general settings screen is tried if either fails to start. A
                // failure there too is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startActivity(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY))
                } else {
                    startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                }
            } catch (e: Exception) {
                try {
                    startActivity(Intent(Settings.ACTION_SETTINGS))
                } catch (ex: Exception) {
                    // Cannot open settings
                }
            }
        }
    }

    private fun startFloatingAnimation(view: View) {
        // Moves the icon 15 px up over 1500 ms, then back down, repeating forever.
        val animation = TranslateAnimation(0f, 0f, 0f, -15f).apply {
            duration = 1500
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
        }
        view.startAnimation(animation)
    }

    private fun showErrorView(failedUrl: String, isServerError: Boolean) {
        lastFailedUrl = failedUrl
        swipeRefreshLayout.isRefreshing = false
        progressBar.visibility = View.GONE

        if (isServerError) {
            tvErrorTitle.text = getString(R.string.server_error_title)
            tvErrorSubtitle.text = getString(R.string.server_error_subtitle)
        } else {
            tvErrorTitle.text = getString(R.string.no_internet_title)
            tvErrorSubtitle.text = getString(R.string.no_internet_subtitle)
        }

        // The fade runs only on the first show, so repeated errors just update the text.
        if (layoutError.visibility != View.VISIBLE) {
            layoutError.alpha = 0f
            layoutError.visibility = View.VISIBLE
            layoutError.animate().alpha(1f).setDuration(250).start()
        }
        webView.visibility = View.GONE
    }

    private fun hideErrorView() {
        if (layoutError.visibility == View.VISIBLE) {
            // The WebView is revealed only after the fade ends, so the two never overlap.
            layoutError.animate().alpha(0f).setDuration(200).withEndAction {
                layoutError.visibility = View.GONE
                webView.visibility = View.VISIBLE
            }.start()
        } else {
            webView.visibility = View.VISIBLE
        }
    }

    private fun showOfflineBanner() {
        if (tvOfflineBanner.visibility != View.VISIBLE) {
            tvOfflineBanner.visibility = View.VISIBLE
        }
    }

    private fun hideOfflineBanner() {
        if (tvOfflineBanner.visibility == View.VISIBLE) {
            tvOfflineBanner.visibility = View.GONE
        }
    }

    private fun setupNetworkMonitor() {
        // Both callbacks switch to the UI thread before touching any views.
        networkMonitor = NetworkMonitor(
            context = this,
            onAvailable = {
                runOnUiThread {
                    hideOfflineBanner()
                    // If error layout was showing when we came back online, auto-reload
                    if (layoutError.visibility == View.VISIBLE) {
                        hideErrorView()
                        val target = lastFailedUrl ?: webView.url ?: BASE_URL
                        webView.loadUrl(target)
                        Toast.makeText(this, getString(R.string.back_online_text), Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onLost = {
                runOnUiThread {
                    // The banner is shown only over real page content. While the error layout is
                    // up or before any URL has loaded, it stays hidden.
                    if (webView.visibility == View.VISIBLE && webView.url != null) {
                        showOfflineBanner()
                    }
                }
            }
        )
        networkMonitor.start()
    }

    private fun setupBackNavigation() {
        // Back presses are handled in this order: close the full-screen view, then leave the error
        // screen, then go back in history, then go home, and finally require a second press to
        // exit.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // 1. Close fullscreen Video / Custom View
                if (customView != null) {
                    webChromeClientInstance.onHideCustomView()
                    return
                }

                // 2. Error layout is visible
                if (layoutError.visibility == View.VISIBLE) {
                    // From the error screen, back returns to the previous history entry. If there
                    // is none, it goes straight to the exit confirmation rather than home.
                    if (webView.canGoBack()) {
                        hideErrorView()
                        webView.goBack()
                    } else {
                        handleExitDoubleTap()
                    }
                    return
                }

                // 3. Regular WebView backwards
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // Not on the home page: go there first
                    val currentUrl = webView.url ?: ""
                    // Any non-empty page other than BASE_URL, or BASE_URL with a slash appended,
                    // is sent home before exit is offered. An empty URL goes straight to the exit
                    // confirmation.
                    if (currentUrl.isNotEmpty() && currentUrl != BASE_URL && currentUrl != "$BASE_URL/") {
                        webView.loadUrl(BASE_URL)
                    } else {
                        // At home page - double tap to exit
                        handleExitDoubleTap()
                    }
                }
            }
        })
    }

    private fun handleExitDoubleTap() {
        val currentTime = System.currentTimeMillis()
        // For example, presses 1500 ms apart finish the activity. Presses 2500 ms apart only show
        // the toast again and reset the timer. Because backPressedTime starts at 0, the first
        // press never exits.
        if (currentTime - backPressedTime < 2000L) {
            finish()
        } else {
            backPressedTime = currentTime
            Toast.makeText(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this link rather than the
        // launch intent.
        setIntent(intent)
        val targetUrl = intent.data
        // Links for other hosts are ignored, and the current page stays.
        if (targetUrl != null && targetUrl.host == HOST_DOMAIN) {
            webView.loadUrl(targetUrl.toString())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's back/forward state for restoreState in onCreate.
        webView.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
        // Flushes cookies held in memory to persistent storage, so the session survives if the
        // process is killed while paused.
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        // The monitor is stopped and the pending splash and retry posts are removed first, so
        // neither can run against the destroyed WebView.
        networkMonitor.stop()
        mainHandler.removeCallbacksAndMessages(null)
        webView.destroy()
        super.onDestroy()
    }
}
