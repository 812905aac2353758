// STAND-IN for the Superwall SDK (not served).
package com.superwall.sdk.paywall.vc

import android.app.Activity
import android.view.View
import java.lang.ref.WeakReference

class PaywallView(activity: Activity) : View(activity) {
    val encapsulatingActivity: WeakReference<Activity> = WeakReference(activity)
}
