// Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that is not rebuilt: it loads no ads.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, onInitializationComplete: () -> Unit) = onInitializationComplete()
}
