package com.drabedor.bigbazar

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Decides whether a link loads in the WebView or is handed to another app. */
object UrlRouter {
    /** Returns true when the link was dealt with outside the WebView, false when the WebView loads it. */
    fun routeUrl(context: Context, url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        if (scheme == "http" || scheme == "https") {
            val host = uri.host?.lowercase() ?: ""
            if (host == MainActivity.HOST_DOMAIN || AppConfig.PAYMENT_HOSTS.any { host == it || host.endsWith(".$it") }) {
                return false
            }
        }
        try {
            val intent = if (scheme == "intent") Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            else Intent(Intent.ACTION_VIEW, uri)
            context.startActivity(intent)
        } catch (e: Exception) {
            // No app handles the link (or an intent: link is malformed): nothing loads.
        }
        return true
    }
}
