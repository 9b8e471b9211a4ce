package com.fenvinex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object `ComposableSingletons$ViewScreenKt` {

    /**
     * This captures nothing, so one instance serves every composition of the row.
     */
    val `lambda$2036241743`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.view_stop),
        )
    }
}
