package com.draratix.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.VersionInfo
import com.google.android.gms.ads.rewarded.RewardItem
import org.json.JSONException
import org.json.JSONObject

/**
 * What the DraraTix custom events share: the mediation adapter's own members and the reading of
 * the custom event's server parameters.
 */
abstract class DraraTixCustomEvent : Adapter() {

    /**
     * The SDK is started by the first load instead, which knows the request's child-directed flag.
     */
    override fun initialize(context: Context, initializationCompleteCallback: InitializationCompleteCallback,
                            mediationConfigurations: List<MediationConfiguration>) {
        initializationCompleteCallback.onInitializationSucceeded()
    }

    override fun getVersionInfo(): VersionInfo = toVersionInfo(ADAPTER_VERSION)

    override fun getSDKVersionInfo(): VersionInfo = toVersionInfo(ADAPTER_VERSION.substringBeforeLast('.'))

    fun isInvalidContext(context: Context?): Boolean = context !is Activity

    /**
     * The custom event's "parameter" string as a JSON object, or null when it is absent or not JSON.
     */
    fun getParametersFromBundle(serverParameters: Bundle): JSONObject? {
        val parameter = serverParameters.getString(SERVER_PARAMETER_FIELD) ?: return null
        return try {
            JSONObject(parameter)
        } catch (e: JSONException) {
            null
        }
    }

    fun getDistributorId(params: JSONObject): String? = params.optString("distributorId").ifBlank { null }

    fun getPlacementName(params: JSONObject, defaultName: String): String = params.optString("placementName", defaultName)

    fun onFailure(loadCallback: MediationAdLoadCallback<*, *>, code: Int, message: String) {
        Log.e(TAG, "Load failed ($code): $message")
        loadCallback.onFailure(message)
    }

    fun onAdFailedToShow(adCallback: MediationRewardedAdCallback, code: Int, message: String) {
        Log.e(TAG, "Show failed ($code): $message")
        adCallback.onAdFailedToShow(message)
    }

    fun onUserEarnedReward(adCallback: MediationRewardedAdCallback, name: String, amount: Int) {
        adCallback.onUserEarnedReward(object : RewardItem {
            override fun getType(): String = name
            override fun getAmount(): Int = amount
        })
    }

    companion object {
        private const val TAG = "DraraTixCustomEvent"
        private const val SERVER_PARAMETER_FIELD = "parameter"

        /** The adapter's version, handed to the SDK; the SDK's own is its first three parts. */
        internal const val ADAPTER_VERSION = "6.4.2.1"

        /** A fourth part goes into the micro version as micro * 100 + patch. */
        private fun toVersionInfo(version: String): VersionInfo {
            val parts = version.split('.').map { it.toInt() }
            val micro = if (parts.size > 3) parts[2] * 100 + parts[3] else parts[2]
            return VersionInfo(parts[0], parts[1], micro)
        }
    }
}
