// STAND-IN for the Superwall SDK (paywall service; not served). SKELETON.
package com.superwall.sdk

import com.superwall.sdk.delegate.SubscriptionStatus
import com.superwall.sdk.delegate.SuperwallDelegate
import com.superwall.sdk.paywall.presentation.PaywallPresentationHandler
import com.superwall.sdk.paywall.vc.PaywallView

class Superwall private constructor() {
    var delegate: SuperwallDelegate? = null
    var subscriptionStatus: SubscriptionStatus = SubscriptionStatus.UNKNOWN
    var paywallView: PaywallView? = null
        private set
    val isPaywallPresented: Boolean
        get() = paywallView != null

    fun register(event: String, handler: PaywallPresentationHandler?) {
    }

    companion object {
        val instance: Superwall by lazy { Superwall() }
    }
}
