package com.zenvavo.laurene.util

import com.superwall.sdk.Superwall
import com.superwall.sdk.paywall.presentation.PaywallPresentationHandler

/**
 * Calls into the Superwall SDK that the Java code makes through a Kotlin companion.
 */
class SuperwallMethods {
    companion object {
        fun register(event: String, handler: PaywallPresentationHandler) {
            Superwall.instance.register(event, handler)
        }
    }
}
