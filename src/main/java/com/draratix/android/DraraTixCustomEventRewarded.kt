/*
 * Connects a mediation rewarded-ad request to an SDK placement. loadRewardedAd checks the context
 * and server parameters, stores the placement name, and asks DraraTixInitController to initialize
 * the SDK. That controller's success callback registers an expiry handler and loads the placement.
 * A successful load hands this object to the load callback, and the MediationRewardedAdCallback it
 * returns is kept as shared state. showAd, the expiry handler and the show events all report
 * through that callback. Until a load succeeds, the callback stays null and those reports do
 * nothing.
 */
package com.draratix.android

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.placement.Placement

@Keep
class DraraTixCustomEventRewarded : DraraTixCustomEvent(), MediationRewardedAd {
    /**
     * Set only by onAdAvailable from the result of onSuccess, and always read with safe calls, so
     * events arriving before a successful load are ignored.
     */
    private var rewardedAdCallback: MediationRewardedAdCallback? = null
    /**
     * Assigned in loadRewardedAd before initialization starts, so the placement getter resolves
     * the configured name by the time the init callbacks run.
     */
    private var placementName: String = ""

    /**
     * Calls DraraTix.getPlacement on every read instead of caching it, so it always follows the
     * current placementName.
     */
    private val rewardedPlacement: Placement
    get() = DraraTix.getPlacement(placementName)

    /**
     * Each early return reports a failure through the load callback and skips initialization;
     * otherwise the result arrives later through initializationSuccessful or initializationFailed.
     */
    override fun loadRewardedAd(
            adConfiguration: MediationRewardedAdConfiguration,
            mediationAdLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        Log.d(TAG, "loadRewardedAd")
        val context = adConfiguration.context
        if (isInvalidContext(context)) {
            onFailure(mediationAdLoadCallback, 3, "Context is invalid")
            return
        }

        val serverParameters = adConfiguration.serverParameters
        val params = getParametersFromBundle(serverParameters)

        // A null result from parsing stops the load before the distributor ID or placement name is
        // read.
        if (params == null) {
            onFailure(mediationAdLoadCallback, 3, "Server parameters are null")
            return
        }
        val distributorId = getDistributorId(params)
        // Assigned before the distributor check, so the name is stored even when the load fails
        // just below.
        placementName = getPlacementName(params, "Rewarded")
        if (distributorId == null) {
            Log.e(TAG, "Distributor is invalid, initialization failed")
            onFailure(mediationAdLoadCallback, 3, "Distributor is invalid, initialization failed")
            return
        }

        // Only an explicit value of 1 marks the request as child-directed; any other value passes
        // false.
        val isChildDirected = adConfiguration.taggedForChildDirectedTreatment() == 1

        // Both lambdas capture this request's load callback, so a shared or already finished
        // initialization still answers the right caller.
        DraraTixInitController.initializeSDKWithDistributorId(context,
                distributorId, isChildDirected,
                onSuccessfulInitialization = { initializationSuccessful(mediationAdLoadCallback) },
                onFailedInitialization = { initializationFailed(mediationAdLoadCallback) })
    }

    private fun onAdAvailable(callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) {
        // The callback returned by onSuccess is the one all later show events go through, which is
        // why it is stored.
        rewardedAdCallback = callback.onSuccess(this@DraraTixCustomEventRewarded)
    }

    private fun onAdNotAvailable(placement: Placement, callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) {
        onFailure(callback, 3, "Ad not available for placement ${placement.name}")
    }

    private fun initializationSuccessful(callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) {
        // Registered before loading, so an expiry after a successful load is reported as a show
        // failure; before any successful load, the stored callback is null and the handler does
        // nothing.
        rewardedPlacement.doOnPlacementAdExpired { placement ->
            Log.d(TAG, "onAdExpired for placement ${placement.name}")
            rewardedAdCallback?.let {
                onAdFailedToShow(it, 3, "Ad Expired for placement ${placement.name}.")
            }
        }
        // A true result hands this object to the mediation layer; a false result reports a failure
        // that names the placement.
        rewardedPlacement.loadAd { wasAdLoaded ->
            if (wasAdLoaded) {
                onAdAvailable(callback)
            } else {
                onAdNotAvailable(rewardedPlacement, callback)
            }
        }
    }

    private fun initializationFailed(callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) {
        onFailure(callback, 3, "Initialization Failed")
    }

    override fun showAd(context: Context) {
        Log.d(TAG, "showAd")
        // Availability is checked right before showing; a missing ad is reported as a show failure
        // instead of being shown.
        when (rewardedPlacement.isAdAvailable) {
            true -> showAd()
            false -> {
                Log.w(TAG, "No ad available when requesting to show a rewarded ad.")
                rewardedAdCallback?.apply {
                    onAdFailedToShow(this, 3, "No ad available when requesting to show a rewarded ad.")
                }
            }
        }
    }

    private fun showAd() {
        // Reads the getter once, so all the listener wiring below uses a single looked-up
        // placement.
        val rewardedPlacement = rewardedPlacement
        // Maps SDK show events onto the mediation callback: a close reports video completion and
        // then the close, a start reports opened and then video start, and a reward forwards its
        // name and amount.
        rewardedPlacement.showAd(
                onAdClosed = {
                    rewardedAdCallback?.onVideoComplete()
                    rewardedAdCallback?.onAdClosed()
                },
                onAdDisplayError = { _, error ->
                    rewardedAdCallback?.apply {
                        onAdFailedToShow(this, 0, "Ad Display Error: ${error.name}")
                    }

                },
                onAdImpression = {
                    rewardedAdCallback?.reportAdImpression()
                },
                onAdStarted = {
                    rewardedAdCallback?.onAdOpened()
                    rewardedAdCallback?.onVideoStart()
                },
                onAdRewarded = { _, rewardName, rewardAmount ->
                    rewardedAdCallback?.apply {
                        onUserEarnedReward(this, rewardName, rewardAmount)
                    }
                }
        )
    }

    companion object {
        private const val TAG = "DraraTixRewarded"
    }
}
