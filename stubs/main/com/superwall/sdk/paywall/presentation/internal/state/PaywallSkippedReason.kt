// STAND-IN for the Superwall SDK (not served).
package com.superwall.sdk.paywall.presentation.internal.state

sealed class PaywallSkippedReason {
    /** The event is not in the paywall configuration. */
    object EventNotFound : PaywallSkippedReason()
}
