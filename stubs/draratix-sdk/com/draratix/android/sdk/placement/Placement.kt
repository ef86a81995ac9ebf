/*
 * Stand-in for the DraraTix ads SDK's placements (see DraraTix): a loaded ad stays available
 * until it is shown or expires, and showing it plays the ad's events at once.
 */
package com.draratix.android.sdk.placement

import android.os.Handler
import android.os.Looper
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.core.DraraTixErrors
import com.draratix.android.sdk.core.DraraTixState

interface DraraTixShowListener {
    fun onAdClosed(placement: Placement, rewarded: Boolean)
    fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors)
    fun onAdImpression(placement: Placement)
    fun onAdStarted(placement: Placement)
}

interface DraraTixRewardedShowListener {
    fun onAdRewarded(placement: Placement, rewardName: String, rewardAmount: Int)
}

class Placement internal constructor(val name: String) {
    private val handler = Handler(Looper.getMainLooper())
    private var expiredListener: ((Placement) -> Unit)? = null
    private val expire = Runnable {
        isAdAvailable = false
        expiredListener?.invoke(this)
    }

    var isAdAvailable = false
        private set

    fun doOnPlacementAdExpired(listener: (Placement) -> Unit) {
        expiredListener = listener
    }

    /** An ad loads only once the SDK has started; the answer comes on the main thread. */
    fun loadAd(onLoaded: (Boolean) -> Unit) {
        val loaded = DraraTix.getInitializationState() == DraraTixState.INITIALIZATION_COMPLETE
        if (loaded) {
            isAdAvailable = true
            handler.removeCallbacks(expire)
            handler.postDelayed(expire, AD_LIFETIME_MS)
        }
        handler.post { onLoaded(loaded) }
    }

    fun showAd(listener: DraraTixShowListener) {
        if (!isAdAvailable) {
            listener.onAdDisplayError(this, DraraTixErrors.NO_AD_LOADED)
            return
        }
        isAdAvailable = false
        handler.removeCallbacks(expire)
        listener.onAdStarted(this)
        listener.onAdImpression(this)
        val rewardedListener = listener as? DraraTixRewardedShowListener
        rewardedListener?.onAdRewarded(this, REWARD_NAME, REWARD_AMOUNT)
        listener.onAdClosed(this, rewardedListener != null)
    }

    companion object {
        const val AD_LIFETIME_MS = 60 * 60 * 1000L
        const val REWARD_NAME = "coins"
        const val REWARD_AMOUNT = 10
    }
}
