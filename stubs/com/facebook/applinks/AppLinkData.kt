/*
 * Stand-in for Facebook's deferred app links (an ad service that cannot be had here). It hands the
 * handler the link named by the system property "applink.target", or null when none is set.
 */
package com.facebook.applinks

import android.content.Context
import android.net.Uri

class AppLinkData(val targetUri: Uri) {

    fun interface CompletionHandler {
        fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?)
    }

    companion object {
        @JvmStatic
        fun fetchDeferredAppLinkData(context: Context, completionHandler: CompletionHandler) {
            val link = System.getProperty("applink.target")
            completionHandler.onDeferredAppLinkDataFetched(link?.let { AppLinkData(Uri.parse(it)) })
        }
    }
}
