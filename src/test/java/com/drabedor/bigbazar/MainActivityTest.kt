package com.drabedor.bigbazar

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

private const val STORE = "https://store.example/"

fun setOnline(online: Boolean) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/** Starts MainActivity as the launcher does, or from a link. */
fun launch(online: Boolean = true, link: String? = null): MainActivity {
    setOnline(online)
    val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    else Intent(Intent.ACTION_VIEW, Uri.parse(link))
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun web(activity: MainActivity) = shadowOf(activity.findViewById<WebView>(R.id.webView))

    @Test
    fun launchedOnlineLoadsTheStoreWithTheAppUserAgentAndBridge() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals(STORE, web(activity).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" BigBazaarApp/1.0.0 (Android)"))
        assertTrue(web(activity).getJavascriptInterface("AndroidApp") is WebAppInterface)
    }
}
