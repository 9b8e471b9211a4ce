package com.fenvinex.brand

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.res.stringResource

// Content of the licences screen's close button.
@Suppress("ObjectPropertyNaming")
internal object ComposableSingletonsLicenses {
    /**
     * Kept in an object so every use shares one lambda instance across compositions.
     */
    @JvmField
    val lambda: @Composable RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.licenses_close)) }
}
