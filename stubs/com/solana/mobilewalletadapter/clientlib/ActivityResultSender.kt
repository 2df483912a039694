/*
 * Stand-in for the Mobile Wallet Adapter client's ActivityResultSender
 * (com.solana.mobilewalletadapter.clientlib), which the registry does not serve. It registers an
 * activity-result launcher while the activity is created and launches the wallet association
 * intent through it, so the activity's startActivityForResult runs as it does with the library.
 * The launch answers with the result code that the wallet's association activity ends with.
 */
package com.solana.mobilewalletadapter.clientlib

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class ActivityResultSender(activity: ComponentActivity) {
    private var result: CompletableDeferred<Int>? = null
    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result?.complete(it.resultCode) }

    internal fun launch(intent: Intent): Deferred<Int> =
        CompletableDeferred<Int>().also { result = it; launcher.launch(intent) }
}
