/*
 * Stand-in for the Yandex AppMetrica analytics service (not to be had here): each reported event
 * goes to the log under the tag "YandexMetrica".
 */
package com.yandex.metrica

import android.util.Log

object YandexMetrica {
    @JvmStatic
    fun reportEvent(eventName: String, attributes: Map<String, Any?>) {
        Log.i("YandexMetrica", "$eventName $attributes")
    }
}
