// STAND-IN for the Superwall SDK (not served).
package com.superwall.sdk.paywall.presentation

class PaywallInfo(val identifier: String)
