// STAND-IN for the Superwall SDK (not served).
package com.superwall.sdk.paywall.presentation

import com.superwall.sdk.paywall.presentation.internal.state.PaywallSkippedReason

class PaywallPresentationHandler {
    internal var onPresentHandler: ((PaywallInfo) -> Unit)? = null
    internal var onDismissHandler: ((PaywallInfo) -> Unit)? = null
    internal var onErrorHandler: ((Throwable) -> Unit)? = null
    internal var onSkipHandler: ((PaywallSkippedReason) -> Unit)? = null

    fun onPresent(handler: (PaywallInfo) -> Unit) { onPresentHandler = handler }
    fun onDismiss(handler: (PaywallInfo) -> Unit) { onDismissHandler = handler }
    fun onError(handler: (Throwable) -> Unit) { onErrorHandler = handler }
    fun onSkip(handler: (PaywallSkippedReason) -> Unit) { onSkipHandler = handler }
}
