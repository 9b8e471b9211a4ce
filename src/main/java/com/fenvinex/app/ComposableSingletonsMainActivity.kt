package com.fenvinex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.fenvinex.brand.PixelColors

/**
 * These lambdas capture nothing, so each is one shared instance reused across every composition.
 */
internal object `ComposableSingletons$MainActivityKt` {

    val `lambda$838584342`: @Composable () -> Unit = { App() }

    val `lambda$-1392483479`: @Composable () -> Unit = { PhoneFrame(false, content = `lambda$838584342`) }

    val `lambda$1694264064`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.files_send), color = PixelColors.orange, style = MaterialTheme.typography.titleSmall) }

    val `lambda$430642019`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_cancel)) }

    val `lambda$-1195630630`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_ok)) }

    val `lambda$-931933605`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_ok)) }

    val `lambda$158189302`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_close)) }

    val `lambda$1534572`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_disconnect)) }

    val `lambda$653964582`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_test_tone)) }

    val `lambda$-992863587`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_test_tone_blocked)) }

    val `lambda$1591547326`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_stop_cast)) }

    /**
     * This is the Unicode minus sign rather than a hyphen, paired with the "+" below.
     */
    val `lambda$-1029944075`: @Composable RowScope.() -> Unit = { Text(text = "\u2212", style = MaterialTheme.typography.titleLarge) }

    val `lambda$-1468894306`: @Composable RowScope.() -> Unit = { Text(text = "+", style = MaterialTheme.typography.titleLarge) }

    val `lambda$533148851`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_silence_phone)) }

    val `lambda$1022698015`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_sound_settings)) }

    val `lambda$744673799`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_cancel)) }

    /**
     * There is no RowScope receiver, so this fits slots typed () -> Unit.
     */
    val `lambda$-1817990284`: @Composable () -> Unit = { Text(text = stringResource(R.string.pin_label)) }

    val `lambda$579637038`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_send_pin)) }

    val `lambda$-1834300421`: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_cancel)) }

    /**
     * fillMaxWidth is needed, since centering has no effect when the text only wraps its own
     * width.
     */
    val `lambda$1962679297`: @Composable () -> Unit = { Text(text = stringResource(R.string.code_hint), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) }
}
