/*
 * Keeps the CPU, optionally a dimmed screen, and Wi-Fi awake during a cast, tracking each lock in
 * a nullable field so it can be dropped later. acquire first releases whatever is held, then takes
 * fresh locks. release drops the held locks and clears the fields. setKeepScreenDim re-runs
 * acquire only while the CPU lock is held. The companion stores the dim choice in shared
 * preferences.
 */
package com.fenvinex.app

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.util.Log

/**
 * Keeps the phone awake while casting: the CPU, optionally a dimmed screen, and Wi-Fi.
 */
class CastPower(context: Context) {

    private val app = context.applicationContext
    private var cpu: PowerManager.WakeLock? = null
    private var screen: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    /** Always holds the CPU (PARTIAL_WAKE_LOCK); the screen only when [keepScreenDim]. */
    fun acquire(keepScreenDim: Boolean) {
        // Releasing first lets repeated calls swap the lock set without leaking the previous
        // locks.
        release()
        val pm = app.getSystemService(PowerManager::class.java)
        try {
            cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FenviNex:cast").apply {
                // Not reference-counted, so one release drops the lock however often it was
                // acquired.
                setReferenceCounted(false)
                acquire(MAX_MS)
            }
            if (keepScreenDim) {
                screen = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "FenviNex:castScreen").apply {
                    setReferenceCounted(false)
                    acquire(MAX_MS)
                }
            }
            // A null WifiManager leaves wifi null, so no Wi-Fi lock is held; Android 14 and later
            // get the low-latency mode.
            wifi = (app.getSystemService(WifiManager::class.java)
                ?.createWifiLock(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "FenviNex:cast"
                ))?.apply {
                setReferenceCounted(false)
                acquire()
            }
            Log.i(TAG, "cast keeps the phone awake (screen ${if (keepScreenDim) "dims instead of turning off" else "may turn off"})")
        } catch (e: Exception) {
            // Locks taken before the failure stay in their fields, so release still drops them.
            Log.w(TAG, "could not keep the phone awake", e)
        }
    }

    /** While a cast is running the change applies at once; otherwise it waits for the next start. */
    fun setKeepScreenDim(on: Boolean) {
        // isHeld is also false once the timeout has expired, so the change then waits for the next
        // start.
        if (cpu?.isHeld == true) acquire(on)
    }

    /**
     * Each release has its own try, so one failure does not keep the other locks held; the fields
     * are cleared either way.
     */
    fun release() {
        try { cpu?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}
        try { screen?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}
        try { wifi?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}
        cpu = null; screen = null; wifi = null
    }

    companion object {
        private const val TAG = "FenviNex"
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms; the locks lapse after six hours even if release is
         * never called.
         */
        private const val MAX_MS = 6 * 60 * 60 * 1000L // hard cap on the wake locks

        private const val PREFS = "cast_screen"
        private const val KEY_DIM = "keep_screen_dim"

        /** Defaults to on. */
        fun keepScreenDim(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DIM, true)

        fun setKeepScreenDimPref(context: Context, on: Boolean) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DIM, on).apply()
        }
    }
}
