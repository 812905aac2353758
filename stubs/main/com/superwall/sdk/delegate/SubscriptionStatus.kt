// STAND-IN for the Superwall SDK (not served).
package com.superwall.sdk.delegate

enum class SubscriptionStatus { ACTIVE, INACTIVE, UNKNOWN }
