// STAND-IN for the Superwall SDK (paywall service; not served).
package com.superwall.sdk

import android.os.Handler
import android.os.Looper
import com.superwall.sdk.delegate.SubscriptionStatus
import com.superwall.sdk.delegate.SuperwallDelegate
import com.superwall.sdk.paywall.presentation.PaywallPresentationHandler
import com.superwall.sdk.paywall.presentation.internal.state.PaywallSkippedReason
import com.superwall.sdk.paywall.vc.PaywallView

/**
 * The paywall service is not reached here, so no paywall configuration is known: every
 * registered event is skipped as one the configuration lacks, and no paywall is ever shown.
 */
class Superwall private constructor() {
    var delegate: SuperwallDelegate? = null
    var subscriptionStatus: SubscriptionStatus = SubscriptionStatus.UNKNOWN
    var paywallView: PaywallView? = null
        private set
    val isPaywallPresented: Boolean
        get() = paywallView != null

    fun register(event: String, handler: PaywallPresentationHandler?) {
        Handler(Looper.getMainLooper()).post {
            handler?.onSkipHandler?.invoke(PaywallSkippedReason.EventNotFound)
        }
    }

    companion object {
        val instance: Superwall by lazy { Superwall() }
    }
}
