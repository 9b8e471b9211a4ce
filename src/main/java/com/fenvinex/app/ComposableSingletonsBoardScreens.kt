package com.fenvinex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.fenvinex.brand.PixelColors

/**
 * Each lambda captures no state, so one shared instance is reused instead of rebuilding the
 * content on every recomposition.
 */
internal object `ComposableSingletons$BoardScreensKt` {

    val `lambda$-524538013`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.boards_search_again), color = PixelColors.orange, style = MaterialTheme.typography.labelLarge) }

    /**
     * This string comes from the brand module's R, not this app's R.
     */
    val `lambda$-920308801`: @Composable RowScope.() -> Unit = { Text(text = stringResource(com.fenvinex.brand.R.string.licenses_title), color = PixelColors.navy.copy(alpha = .7f), style = MaterialTheme.typography.labelMedium) }

    val `lambda$835249044`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.chosen_other_board), color = PixelColors.navy.copy(alpha = .8f), style = MaterialTheme.typography.labelLarge) }
}
