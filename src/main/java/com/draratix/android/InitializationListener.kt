package com.draratix.android

/**
 * Told once whether the DraraTix SDK started, for one load that waits on it.
 */
interface InitializationListener {
    fun onInitialized(success: Boolean)
}
