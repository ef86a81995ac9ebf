/*
 * Stand-in for the DraraTix ads SDK, which no registry serves: it starts, keeps one Placement per
 * name and serves ads from this process, with no ad server behind it. Only what the adapter calls.
 */
package com.draratix.android.sdk.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.draratix.android.sdk.placement.Placement

enum class DraraTixState { NOT_INITIALIZED, INITIALIZING, INITIALIZATION_COMPLETE, INITIALIZATION_FAILED }

enum class DraraTixErrors { NO_AD_LOADED }

class InitResult(val isSuccess: Boolean)

interface DraraTixIf {
    interface DraraTixInitializationListener {
        fun onInitialized(result: InitResult)
    }
}

object DraraTix {
    private var state = DraraTixState.NOT_INITIALIZED
    private val placements = HashMap<String, Placement>()

    /** Ads served while it is true are for a child-directed audience. */
    var isAgeRestrictedUser = false
        private set
    var mediationProvider: String? = null
        private set

    fun setAgeRestrictedUser(ageRestricted: Boolean) {
        isAgeRestrictedUser = ageRestricted
    }

    fun setMediationProvider(name: String, mediationVersion: String, adapterVersion: String) {
        mediationProvider = "$name $mediationVersion/$adapterVersion"
    }

    fun getInitializationState(): DraraTixState = state

    /**
     * INITIALIZING at once; the result reaches the listener on the main thread. A blank
     * distributor id fails.
     */
    fun initialize(context: Context, distributorId: String, listener: DraraTixIf.DraraTixInitializationListener) {
        state = DraraTixState.INITIALIZING
        Handler(Looper.getMainLooper()).post {
            val success = distributorId.isNotBlank()
            state = if (success) DraraTixState.INITIALIZATION_COMPLETE else DraraTixState.INITIALIZATION_FAILED
            listener.onInitialized(InitResult(success))
        }
    }

    fun getPlacement(name: String): Placement = placements.getOrPut(name) { Placement(name) }
}
