// STAND-IN for the Superwall SDK (not served).
package com.superwall.sdk.analytics.superwall

class SuperwallEvent(val rawName: String)

class SuperwallEventInfo(val event: SuperwallEvent, val params: Map<String, Any> = emptyMap())
