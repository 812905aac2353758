// STAND-IN for the Superwall SDK (not served).
package com.superwall.sdk.paywall.presentation.internal.state

sealed class PaywallSkippedReason {
    object Holdout : PaywallSkippedReason()
    object NoRuleMatch : PaywallSkippedReason()
    object UserIsSubscribed : PaywallSkippedReason()
}
