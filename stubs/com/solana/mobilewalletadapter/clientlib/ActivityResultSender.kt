/*
 * Stand-in for the Mobile Wallet Adapter client's ActivityResultSender
 * (com.solana.mobilewalletadapter.clientlib), which the registry does not serve. It registers an
 * activity-result launcher while the activity is created and launches the wallet association
 * intent through it, so the activity's startActivityForResult runs as it does with the library.
 */
package com.solana.mobilewalletadapter.clientlib

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class ActivityResultSender(activity: ComponentActivity) {
    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { }

    internal fun launch(intent: Intent) = launcher.launch(intent)
}
