/*
 * Wraps one private SharedPreferences file as the app's key-value store. Objects are turned into
 * JSON with Gson when written and parsed back when read. A single instance is reached through
 * AppStorageHolder or the top-level appStorage(), once App.onCreate has set it.
 */
package com.fenrino.xprofile

import android.content.Context
import com.google.gson.Gson

/** The app's key-value storage: SharedPreferences, with objects kept as JSON. */
class AppStorage(context: Context) {
    private val preferences = context.getSharedPreferences("app_storage", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * apply() updates memory at once and writes to disk in the background, so a read right after a
     * store already sees the new value.
     */
    fun storeBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
    fun storeInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
    fun storeLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()
    fun storeString(key: String, value: String) = preferences.edit().putString(key, value).apply()
    fun storeObject(key: String, value: Any) = storeString(key, gson.toJson(value))

    fun getBoolean(key: String, default: Boolean) = preferences.getBoolean(key, default)
    fun getInt(key: String, default: Int) = preferences.getInt(key, default)
    fun getLong(key: String, default: Long) = preferences.getLong(key, default)
    /**
     * A missing key gives default. A stored string is parsed as type, and if that parse yields
     * null, default is returned as well.
     */
    fun <T> getObject(key: String, type: Class<T>, default: T?): T? =
        preferences.getString(key, null)?.let { gson.fromJson(it, type) } ?: default

    fun remove(key: String) = preferences.edit().remove(key).apply()
}

object AppStorageHolder {
    lateinit var storage: AppStorage

    fun storage() = storage
}

fun appStorage() = AppStorageHolder.storage
