// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), which no registry here serves. It keeps the
// defaults it is given; fetchAndActivate "fetches" the JSON object in the file named by the system property
// "firebase.remoteConfig" (no such file: nothing is fetched) and activates it once the main thread is free.
package com.google.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File

/** The stand-in fetches on each call, whatever the interval. */
class FirebaseRemoteConfigSettings {
    var minimumFetchIntervalInSeconds = 43200L
}

class FirebaseRemoteConfigValue(private val value: String) {
    fun asString() = value
    fun asBoolean() = value.equals("true", true)
}

class FirebaseRemoteConfig {
    private val defaults = HashMap<String, String>()
    private val active = HashMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {}

    fun setDefaultsAsync(defaults: Map<String, Any>) {
        defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
    }

    fun fetchAndActivate() {
        val file = File(System.getProperty("firebase.remoteConfig") ?: return)
        Handler(Looper.getMainLooper()).post {
            if (file.isFile) Gson().fromJson(file.readText(), JsonObject::class.java).entrySet()
                .forEach { (key, value) -> active[key] = value.asString }
        }
    }

    fun getValue(key: String) = FirebaseRemoteConfigValue(active[key] ?: defaults[key] ?: "")

    companion object {
        @JvmStatic
        var instance = FirebaseRemoteConfig()
    }
}
