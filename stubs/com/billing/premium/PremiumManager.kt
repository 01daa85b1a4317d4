// Stand-in for the billing library behind App.premiumManager, a billing service that is not rebuilt: it always
// answers unpaid, so its premium state never changes and its listeners are never called.
package com.billing.premium

import android.content.Context

open class PremiumManager {
    private val subscriptions = Subscriptions()
    private val userService = UserService()

    open fun subscriptions() = subscriptions
    fun userService() = userService

    open class Subscriptions {
        open fun isPremium(context: Context) = false
        open fun addPremiumListener(listener: (isPremium: Boolean) -> Unit) {}
        open fun addPremiumListener(listener: (old: Boolean, new: Boolean) -> Unit) {}
    }

    class UserService {
        fun setUser(userId: String?) {}
        fun setVersionListener(listener: () -> Unit) {}
    }
}
