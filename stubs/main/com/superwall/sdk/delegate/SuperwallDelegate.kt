// STAND-IN for the Superwall SDK (not served).
package com.superwall.sdk.delegate

import android.net.Uri
import com.superwall.sdk.analytics.superwall.SuperwallEventInfo
import com.superwall.sdk.paywall.presentation.PaywallInfo
import java.net.URL

/**
 * All ten methods lack bodies here, unlike Superwall's, which has empty defaults.
 */
interface SuperwallDelegate {
    fun didDismissPaywall(paywallInfo: PaywallInfo)
    fun didPresentPaywall(paywallInfo: PaywallInfo)
    fun handleCustomPaywallAction(name: String)
    fun handleLog(level: String, scope: String, message: String?, info: Map<String, Any?>?, error: Throwable?)
    fun handleSuperwallEvent(eventInfo: SuperwallEventInfo)
    fun paywallWillOpenDeepLink(url: Uri)
    fun paywallWillOpenURL(url: URL)
    fun subscriptionStatusDidChange(newValue: SubscriptionStatus)
    fun willDismissPaywall(paywallInfo: PaywallInfo)
    fun willPresentPaywall(paywallInfo: PaywallInfo)
}
