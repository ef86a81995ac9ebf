/*
 * Shares one SDK initialization among all ad requests in the process.
 * initializeSDKWithDistributorId records the first distributor ID it sees and rejects later
 * requests that use a different one. Depending on the SDK's state, it then starts initialization,
 * queues the caller behind one in progress, or answers at once. The object itself is the SDK's
 * initialization listener: onInitialized gives every queued caller the same result and empties the
 * queue.
 */
package com.draratix.android

import android.content.Context
import android.util.Log
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.core.DraraTixIf
import com.draratix.android.sdk.core.DraraTixState
import com.draratix.android.sdk.core.InitResult

internal object DraraTixInitController : DraraTixIf.DraraTixInitializationListener {
    /**
     * Set by the first call and never cleared here, so afterwards every request with another ID
     * fails at once, even after a failed initialization.
     */
    private var distributorID: String? = null
    /**
     * Wrapped callbacks waiting on the current initialization; filled only in the not-initialized,
     * failed and initializing states.
     */
    private val initListeners = ArrayList<InitializationListener>()

    fun initializeSDKWithDistributorId(context: Context, distributorID: String, childDirected: Boolean, onSuccessfulInitialization: () -> Unit, onFailedInitialization: () -> Unit) {
        // Applied on every request, before the distributor check, so even a rejected request
        // updates the flag.
        DraraTix.setAgeRestrictedUser(childDirected)

        val initListener = object : InitializationListener {
            override fun onInitialized(success: Boolean) {
                if (success) {
                    onSuccessfulInitialization()
                } else {
                    onFailedInitialization()
                }
            }
        }

        if (this.distributorID == null) {
            this.distributorID = distributorID
        }

        if (this.distributorID != distributorID) {
            Log.d("DraraTix", "DraraTix already initialized with another distributor ID")
            initListener.onInitialized(false)
            return
        }

        when (DraraTix.getInitializationState()) {
            DraraTixState.NOT_INITIALIZED, DraraTixState.INITIALIZATION_FAILED -> {
                Log.d("DraraTix", "Initializing SDK with Distributor Id: $distributorID")

                // Queued before initialize is called, so a result delivered during that call still
                // reaches this request.
                initListeners.add(initListener)
                DraraTix.setMediationProvider("admob", "", DraraTixCustomEvent.ADAPTER_VERSION)
                DraraTix.initialize(context, distributorID, this)
            }
            DraraTixState.INITIALIZING -> {
                Log.d("DraraTix", "Initialization already in progress.  Waiting for init response")
                initListeners.add(initListener)
            }
            DraraTixState.INITIALIZATION_COMPLETE -> initListener.onInitialized(true)
            else -> { /* Nothing to do here */
            }
        }
    }

    override fun onInitialized(result: InitResult) {
        initListeners.forEach {
            it.onInitialized(result.isSuccess)
        }
        // Clearing after the loop gives the next initialization, such as a retry after failure, an
        // empty queue.
        initListeners.clear()
    }
}
