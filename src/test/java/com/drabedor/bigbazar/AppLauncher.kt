/*
 * Launches MainActivity under Robolectric with native graphics, using the shared launch and idle
 * helpers from MainActivityTest.kt. It waits three seconds of looper time, prints either the error
 * screen's title and subtitle or the URL the WebView last loaded, and reports whether the offline
 * banner shows. It then draws the whole window into a bitmap and writes it as a PNG.
 */
package com.drabedor.bigbazar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts the app as the launcher would (or with -Dlink=URL), prints the screen and saves target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        // Offline only when the offline property is exactly "true"; with no link property the
        // launcher intent is used.
        val activity = launch(online = System.getProperty("offline") != "true", link = System.getProperty("link")).get()
        idle(Duration.ofSeconds(3)) // the splash fallback runs out
        val error = activity.findViewById<View>(R.id.layoutError)
        if (error.visibility == View.VISIBLE) {
            println("Error screen: " + activity.findViewById<TextView>(R.id.tvErrorTitle).text +
                " - " + activity.findViewById<TextView>(R.id.tvErrorSubtitle).text)
        } else {
            println("WebView loads: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
        println("Offline banner shown: " + (activity.findViewById<View>(R.id.tvOfflineBanner).visibility == View.VISIBLE))
        val screen = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so it matches the screen Robolectric
        // configured.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target folder must already exist, or the output stream throws; PNG ignores the
        // quality argument of 100.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved as target/screen.png")
    }
}
