package com.drabedor.bigbazar

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/** Opens the file picker for a page's file input and hands the chosen files back to the page. */
class FileUploadHelper(activity: ComponentActivity) {
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    // Registered in the constructor, which MainActivity calls in onCreate.
    private val pickerLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        val clipData = data?.clipData
        val uris = when {
            result.resultCode != Activity.RESULT_OK -> null
            clipData != null -> Array(clipData.itemCount) { clipData.getItemAt(it).uri }
            else -> data?.data?.let { arrayOf(it) }
        }
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }

    fun onShowFileChooser(
        callback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        val intent = fileChooserParams?.createIntent() ?: return false
        // Only one request is answered at a time: an earlier one still open is cancelled.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
        pickerLauncher.launch(intent)
        return true
    }
}
