/*
 * Lets callers show a placement with plain lambdas instead of a listener object. showAd builds one
 * anonymous object that implements both the show and rewarded-show listeners and forwards each
 * event to the matching lambda. onAdRewarded defaults to a no-op, so callers without rewards can
 * omit it.
 */
package com.draratix.android

import com.draratix.android.sdk.core.DraraTixErrors
import com.draratix.android.sdk.placement.DraraTixRewardedShowListener
import com.draratix.android.sdk.placement.DraraTixShowListener
import com.draratix.android.sdk.placement.Placement

fun Placement.showAd(
        onAdClosed: (Placement) -> Unit,
        onAdDisplayError: (Placement, DraraTixErrors) -> Unit,
        onAdImpression: (Placement) -> Unit,
        onAdStarted: (Placement) -> Unit,
        onAdRewarded: (Placement, String, Int) -> Unit = { _, _, _ -> }
) {
    showAd(object : DraraTixShowListener, DraraTixRewardedShowListener {
        // The rewarded flag is dropped; only the placement reaches onAdClosed.
        override fun onAdClosed(placement: Placement, rewarded: Boolean) = onAdClosed(placement)
        override fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors) = onAdDisplayError(placement, draraTixError)
        override fun onAdImpression(placement: Placement) = onAdImpression(placement)
        override fun onAdStarted(placement: Placement) = onAdStarted(placement)
        override fun onAdRewarded(placement: Placement, rewardName: String, rewardAmount: Int) = onAdRewarded(placement, rewardName, rewardAmount)
    })
}
