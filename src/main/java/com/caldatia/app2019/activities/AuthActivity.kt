/*
 * Shows web content in a WebView. The start page is the URL saved in preferences under
 * SplashActivity.WEB_VIEW_URL, unless a saved history bundle can be restored from a file. The
 * WebViewClient callbacks share isRedirectWebView and the ProgressDialog: onPageStarted clears the
 * flag, onLoadResource shows the dialog while the flag is clear, and onPageFinished sets the flag
 * and hides the dialog. File uploads go out through startActivityForResult, and the pending
 * uriCallback is answered in onActivityResult. onSaveInstanceState stores the WebView state with
 * Build.FINGERPRINT, and restoreFromFile accepts that state only under the same fingerprint.
 */
package com.caldatia.app2019.activities

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.caldatia.app2019.R
import kotlinx.android.synthetic.main.activity_auth.*
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class AuthActivity : AppCompatActivity() {

    /**
     * Time of the last Back press that did not exit. Starting at 0 means the first press never
     * exits, because 0 + 859 is never greater than the current time.
     */
    private var mBackPressed: Long = 0L
    /**
     * True from an overridden navigation or a finished page until the next onPageStarted. While it
     * is true, onLoadResource leaves the dialog hidden.
     */
    private var isRedirectWebView: Boolean = false
    private var progressDialog: ProgressDialog? = null
    /**
     * Holds at most one pending file-chooser callback. It is null when no chooser is open.
     */
    private var uriCallback: ValueCallback<Array<Uri>>? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        // Shown before the first load. onPageFinished or onReceivedError dismisses it.
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage("Loading..");
        progressDialog?.show()

        wvContent.settings.javaScriptEnabled = true
        wvContent.settings.domStorageEnabled = true
        wvContent.settings.loadsImagesAutomatically = true
        wvContent.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        wvContent.settings.builtInZoomControls = true
        wvContent.settings.displayZoomControls = false
        wvContent.settings.loadWithOverviewMode = true
        wvContent.settings.useWideViewPort = true
        val sp = getSharedPreferences(getString(R.string.app_sp), Context.MODE_PRIVATE)

        wvContent.webViewClient = object : WebViewClient() {

            // Every link loads inside this same WebView. Returning true tells WebView that the app
            // has handled the navigation itself.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.d("WW","shouldOverrideUrlLoading")
                view?.loadUrl(url)
                isRedirectWebView = true

                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d("WW","onPageStarted")
                isRedirectWebView = false
            }

            // Resource loads between page start and page finish show the dialog again. If the
            // dialog is null, it is created first.
            override fun onLoadResource(view: WebView?, url: String?) {
                Log.d("WW","onLoadResource")
                if (!isRedirectWebView) {
                    Log.d("WW","!isRedirect")
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog(this@AuthActivity)
                        progressDialog?.setMessage("Loading..");
                    }
                    progressDialog?.show()
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d("WW","onPageFinished")
                try {
                    // The flag is set before the dialog is dismissed. This way, late resource
                    // loads from the finished page do not reopen the dialog.
                    isRedirectWebView = true
                    if (progressDialog != null) {
                        if (progressDialog?.isShowing!!) {
                            progressDialog?.dismiss()
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                Log.d("WW","doUpdateVisitedHistory")
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                Log.d("WW","onReceivedError")
                if (progressDialog != null) {
                    if (progressDialog?.isShowing!!) {
                        progressDialog?.dismiss()
                    }
                }
            }
        }
        wvContent.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: WebChromeClient.FileChooserParams
            ): Boolean {

                // An earlier chooser that was never answered first gets null. Each WebView
                // callback must receive exactly one value before a new one replaces it.
                if (uriCallback != null) {
                    uriCallback?.onReceiveValue(null)
                    uriCallback = null
                }

                uriCallback = filePathCallback

                val intent = fileChooserParams.createIntent()
                try {
                    startActivityForResult(intent, REQUEST_FILE_SELECT)
                } catch (e: ActivityNotFoundException) {
                    // Clearing the callback makes onActivityResult ignore this request code.
                    // Returning false tells WebView that no chooser was shown.
                    uriCallback = null
                    Toast.makeText(this@AuthActivity, "Cannot open file chooser", Toast.LENGTH_LONG).show()

                    return false
                }

                return true
            }
        }

        // A restored history bundle takes precedence over the stored start URL.
        val bundle: Bundle? = restoreFromFile()
        if (bundle == null) {
            wvContent.loadUrl(sp.getString(SplashActivity.WEB_VIEW_URL, null));
        } else {
            wvContent.restoreState(bundle)
        }
    }

    /**
     * REQUEST_FILE_SELECT links this result to the chooser started in onShowFileChooser.
     * parseResult turns a cancelled pick into null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_FILE_SELECT) {
            if (uriCallback == null) return
            // parseResult exists only from Lollipop on. On older systems the callback is dropped
            // without a value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                uriCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            }
            uriCallback = null
        }
    }

    // Exits only when back is pressed twice within TIME_INTERVAL milliseconds
    override fun onBackPressed() {
        // Back steps through the page history first. Example with a window of 859 ms: a press at
        // 1000 shows the toast and records 1000. A press at 1500 exits, since 1859 > 1500. A press
        // at 2000 would show the toast again.
        if (wvContent != null && wvContent.canGoBack()) {
            wvContent.goBack()
        } else if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            super.onBackPressed()
            return
        } else {
            Toast.makeText(getApplicationContext(), "Tap back button in order to exit", Toast.LENGTH_SHORT).show()
        }

        // The time is also recorded after goBack. A second press within 859 ms, with no history
        // left, therefore exits.
        mBackPressed = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
        if (wvContent != null) {
            // Passes the activity's resume and pause on to the WebView.
            wvContent.onResume()
        }
    }

    override fun onPause() {
        if (wvContent != null) {
            wvContent.onPause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val bundle = Bundle()
        if (wvContent != null) {
            wvContent.saveState(bundle)
        }
        // The state goes to a file under filesDir instead of outState, so it is still there after
        // the process ends.
        val file = File(filesDir.path + "/webViewHistory")
        try {
            FileOutputStream(file).use { fileOutputStream ->
                val parcel = Parcel.obtain()
                // The bundle is flattened into raw parcel bytes. These bytes are read back only under
                // the same system build, which is why the fingerprint is stored with them.
                bundle.writeToParcel(parcel, 0)
                fileOutputStream.write(parcel.marshall())
                fileOutputStream.flush()
            }
            // The fingerprint is saved only after the file was written without an exception.
            getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(
                PREFERENCES_KEY_ANDROID_VERSION, Build.FINGERPRINT).apply()
        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun restoreFromFile(): Bundle? {
        val file = File(filesDir.path + "/webViewHistory")
        if (!file.exists()) {
            return null
        }

        // The saved history is discarded when it was written under another system build
        if (getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(
                PREFERENCES_KEY_ANDROID_VERSION, "")!!.matches(
                Build.FINGERPRINT.toRegex()
            ) .not()) {
            // Deleting the file means the next start goes straight to the stored URL.
            file.delete()
            return null
        }

        var bundle: Bundle? = null
        try {
            // The buffer is sized from the file length and filled with a single read.
            val bytes = ByteArray(file.length().toInt())
            FileInputStream(file).use { fileInputStream -> fileInputStream.read(bytes) }
            val parcel = Parcel.obtain()
            parcel.unmarshall(bytes, 0, bytes.size)
            // The parcel must be rewound to 0 after unmarshall, or readBundle starts at the end of
            // the data.
            parcel.setDataPosition(0)
            bundle = parcel.readBundle()
        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bundle
    }

    companion object {
        const val PREFERENCES_NAME = "Pref"
        const val PREFERENCES_KEY_ANDROID_VERSION = "AndroidVersion"
        const val REQUEST_FILE_SELECT = 100
        /**
         * The double-press window for exiting, in milliseconds.
         */
        const val TIME_INTERVAL = 859
    }
}
