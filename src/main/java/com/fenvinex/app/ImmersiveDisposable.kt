/*
 * Serves as a disposable effect's cleanup, showing the system bars again on disposal.
 */
package com.fenvinex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Shows the system bars again when disposed. */
internal class ImmersiveDisposable(
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    /**
     * With a null controller, dispose does nothing.
     */
    override fun dispose() { controller?.show(WindowInsetsCompat.Type.systemBars()) }
}
