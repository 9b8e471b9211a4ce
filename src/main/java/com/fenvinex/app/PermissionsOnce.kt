package com.fenvinex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Tracks which runtime permissions are still missing and whether they have
 * already been requested once; the "asked" flag lives in SharedPreferences.
 */
object PermissionsOnce {

    private const val PREFS = "permissions"
    private const val KEY_ASKED = "cast_permissions_asked"

    /** Runtime permissions this app may request on [sdk]. */
    internal fun wanted(sdk: Int): List<String> = buildList {
        // RECORD_AUDIO is requested only from SDK 29 on. Below that the list is empty.
        if (sdk >= Build.VERSION_CODES.Q) add(Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (sdk >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * The result is empty when everything is granted.
     */
    fun missing(context: Context): List<String> =
        wanted(Build.VERSION.SDK_INT).filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    /** True once [markAsked] has been called for this install. */
    fun wasAsked(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ASKED, false)

    fun markAsked(context: Context) {
        // apply() writes in the background, but wasAsked in this process sees true at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ASKED, true).apply()
    }
}
