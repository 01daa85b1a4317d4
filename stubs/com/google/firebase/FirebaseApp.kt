// Stand-in for Firebase's app entry point (com.google.firebase), which no registry here serves.
package com.google.firebase

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object FirebaseApp {
    /** Starts Firebase for the app: a new remote config that holds no values yet. */
    @JvmStatic
    fun initializeApp(context: Context) {
        FirebaseRemoteConfig.instance = FirebaseRemoteConfig()
    }
}
