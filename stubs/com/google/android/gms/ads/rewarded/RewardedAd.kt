// Stand-in for Google Mobile Ads' rewarded ad (com.google.android.gms.ads.rewarded), an ad service that is not
// rebuilt: it shows no ad and reports the reward once shown.
package com.google.android.gms.ads.rewarded

import android.app.Activity

object RewardedAd {
    @JvmStatic
    fun show(activity: Activity, onUserEarnedReward: () -> Unit) = onUserEarnedReward()
}
