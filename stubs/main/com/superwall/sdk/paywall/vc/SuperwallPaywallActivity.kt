// STAND-IN for the Superwall SDK (not served).
package com.superwall.sdk.paywall.vc

import androidx.appcompat.app.AppCompatActivity

class SuperwallPaywallActivity : AppCompatActivity()
