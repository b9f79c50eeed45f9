/*
 * Turns a WebView download into a DownloadManager request and tells the user by a short toast
 * whether it was queued. onDownloadStart derives a file name, copies the page's cookies for that
 * URL and its user agent onto the request so the server sees the same session, saves into the
 * public Downloads folder and posts a notification when the download completes. Any exception
 * while building or enqueuing the request shows the failure message instead.
 */
package com.drabedor.bigbazar

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast

/** Hands a page's downloads to the system DownloadManager. */
class DownloadHelper(private val context: Context) : DownloadListener {
    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        // The try is an expression whose value is the string resource to show, so one toast line
        // covers both outcomes.
        val message = try {
            // The name comes from Content-Disposition first, else the URL and MIME type:
            // "attachment; filename=invoice.pdf" gives invoice.pdf.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // DownloadManager takes only http and https URLs and throws for any other.
            val request = DownloadManager.Request(Uri.parse(url))
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", userAgent)
                .setMimeType(mimeType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            context.getSystemService(DownloadManager::class.java).enqueue(request)
            R.string.download_started
        } catch (e: Exception) {
            R.string.download_failed
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
