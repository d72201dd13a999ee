package com.caldatia.app2019.activities

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.support.v7.app.AppCompatActivity
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.facebook.applinks.AppLinkData
import com.caldatia.app2019.R
import com.caldatia.app2019.WebHelper
import com.yandex.metrica.YandexMetrica
import org.json.JSONException
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {

    private var jsonStr: String? = null
    var mLink: String? = null
    // nextScreen routes on its second call: one comes after NEXT_SCREEN_TIMEOUT, one when CheckLogin ends.
    private var nextScreenCalls = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        AppLinkData.fetchDeferredAppLinkData(this) { appLinkData ->
            if (appLinkData != null) {
                mLink = appLinkData.targetUri.toString()
                YandexMetrica.reportEvent("FB_LINK", mutableMapOf<String, Any?>("fb_link" to mLink.toString()))
                CheckLogin().execute()
            } else {
                val client = InstallReferrerClient.newBuilder(applicationContext).build()
                client.startConnection(object : InstallReferrerStateListener {

                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        when (responseCode) {
                            InstallReferrerResponse.OK -> {
                                try {
                                    mLink = client.getInstallReferrer().getInstallReferrer()
                                } catch (e: RemoteException) {
                                    e.printStackTrace()
                                }

                            }
                        }
                        if (mLink == null) {
                            YandexMetrica.reportEvent("REFERRER_LINK", mutableMapOf<String, Any?>("referrer" to "null"))
                        } else {
                            YandexMetrica.reportEvent("REFERRER_LINK", mutableMapOf<String, Any?>("referrer" to mLink.toString()))
                        }
                        CheckLogin().execute()
                    }

                    override fun onInstallReferrerServiceDisconnected() {
                        YandexMetrica.reportEvent("REFERRER_LINK", mutableMapOf<String, Any?>("referrer" to "null"))
                        CheckLogin().execute()
                    }
                })
            }
        }

        Handler().postDelayed({ nextScreen() }, NEXT_SCREEN_TIMEOUT)

    }

    private fun nextScreen() {
        if (--nextScreenCalls != 0) return
        finish()
        if (isUser) {
            startActivity(Intent(this, AuthActivity::class.java))
        } else {
            startActivity(Intent(this, StartActivity::class.java))
        }
    }

    private inner class CheckLogin : AsyncTask<Void, Void, Void?>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg voids: Void): Void? {

            // Reuse the cached response if there is one, otherwise fetch it
            var prefs = getSharedPreferences(getString(R.string.app_sp), Context.MODE_PRIVATE)
            val result = prefs.getString("savedJSON", "")
            if (prefs != null) {
                if (result!!.isEmpty()) {
                    jsonStr = WebHelper().call(CHECK_URL)
                } else {
                    jsonStr = result
                }
            } else {
                jsonStr = result
            }

            if (jsonStr != null) {
                try {
                    val obj = JSONObject(jsonStr)
                    // Only a body that parses is cached
                    val editor = prefs.edit()
                    editor.putString("savedJSON", jsonStr)
                    editor.apply()
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            try {
                                isUser = obj.optString("enabled") == "true"
                                if (isUser) {
                                    prefs = getSharedPreferences(getString(R.string.app_sp), Context.MODE_PRIVATE)
                                    val editor = prefs.edit()
                                    editor.putString(WEB_VIEW_URL, obj.optString("track") + (mLink ?: ""))
                                    editor.apply()
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    })

                } catch (e: JSONException) {
                }
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            nextScreen()
        }
    }

    companion object {

        private val CHECK_URL = "https://api.checker.example/20/"
        var isUser = false
        var WEB_VIEW_URL = ""
        private val NEXT_SCREEN_TIMEOUT: Long = 4000
    }

}
