package com.caldatia.app2019

import java.net.HttpURLConnection
import java.net.URL

class WebHelper {

    // Returns the body of an HTTP GET to url, or null when the request fails.
    fun call(url: String): String? {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) null
                else connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }
}
