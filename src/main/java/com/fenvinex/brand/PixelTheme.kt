/*
 * Wraps app content in a Material 3 theme that always uses the fixed dark navy-and-orange colour
 * scheme and a typography whose font family follows the device language. PixelTheme reads the
 * first configured locale and chooses Changa for the listed Arabic-script languages and Work Sans
 * for every other language. It passes that family to typography, which restyles the Material
 * default text styles. PixelLogo and PixelMark draw bundled drawables scaled to fit the size their
 * modifier gives.
 */
package com.fenvinex.brand

import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

// Work Sans from a single variable font file, one entry per weight.
private val WorkSans = FontFamily(
    Font(R.font.worksans_variable, FontWeight.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.worksans_variable, FontWeight.Medium,
        variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.worksans_variable, FontWeight.SemiBold,
        variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    // Bold uses the same axis value as SemiBold.
    Font(R.font.worksans_variable, FontWeight.Bold,
        variationSettings = FontVariation.Settings(FontVariation.weight(600))),
)

// Changa from a single variable font file; every weight uses the 400 axis value.
private val Changa = FontFamily(
    listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold)
        .map { Font(R.font.changa_variable, it,
            variationSettings = FontVariation.Settings(FontVariation.weight(400))) },
)

// Languages written in Arabic script; these use Changa instead of Work Sans.
private val ARABIC_SCRIPT_LANGUAGES = setOf("ar", "ckb", "ku", "fa")

// The single, dark colour scheme of the app.
private val PixelColorScheme = darkColorScheme(
    primary = PixelColors.Orange,
    onPrimary = PixelColors.Navy,
    primaryContainer = PixelColors.Orange,
    onPrimaryContainer = PixelColors.Navy,
    secondary = PixelColors.Orange,
    onSecondary = PixelColors.Navy,
    background = PixelColors.Navy,
    onBackground = PixelColors.White,
    surface = PixelColors.Navy,
    onSurface = PixelColors.White,
    surfaceVariant = PixelColors.NavyLight,
    onSurfaceVariant = PixelColors.White.copy(alpha = 0.85f),
    outline = PixelColors.White.copy(alpha = 0.5f),
    outlineVariant = PixelColors.White.copy(alpha = 0.25f),
    // Containers use NavyLight.
    surfaceContainer = PixelColors.NavyLight,
    surfaceContainerHigh = PixelColors.NavyLight,
)

/**
 * Keeps each Material default style's size, line height and spacing and replaces only the family
 * and weight. Display, headline, title and label roles become SemiBold, and body roles become
 * Normal. All fifteen roles are set explicitly, so a role left out here would fall back to the
 * Material default without the chosen family.
 */
private fun typography(family: FontFamily): Typography {
    // A fresh default Typography supplies the baseline metrics for every role.
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.styled(family, FontWeight.SemiBold),
        displayMedium = base.displayMedium.styled(family, FontWeight.SemiBold),
        displaySmall = base.displaySmall.styled(family, FontWeight.SemiBold),
        headlineLarge = base.headlineLarge.styled(family, FontWeight.SemiBold),
        headlineMedium = base.headlineMedium.styled(family, FontWeight.SemiBold),
        headlineSmall = base.headlineSmall.styled(family, FontWeight.SemiBold),
        titleLarge = base.titleLarge.styled(family, FontWeight.SemiBold),
        titleMedium = base.titleMedium.styled(family, FontWeight.SemiBold),
        titleSmall = base.titleSmall.styled(family, FontWeight.SemiBold),
        bodyLarge = base.bodyLarge.styled(family, FontWeight.Normal),
        bodyMedium = base.bodyMedium.styled(family, FontWeight.Normal),
        bodySmall = base.bodySmall.styled(family, FontWeight.Normal),
        labelLarge = base.labelLarge.styled(family, FontWeight.SemiBold),
        labelMedium = base.labelMedium.styled(family, FontWeight.SemiBold),
        labelSmall = base.labelSmall.styled(family, FontWeight.SemiBold),
    )
}

/**
 * copy leaves all other TextStyle attributes unchanged. Because SemiBold maps to the 600 axis
 * entry in WorkSans, headings render at weight 600 there, while Changa renders every weight at
 * 400.
 */
private fun TextStyle.styled(family: FontFamily, weight: FontWeight) =
    copy(fontWeight = weight, fontFamily = family)

@Composable
fun PixelTheme(content: @Composable () -> Unit) {
    // Only the primary locale counts, and language is the bare language code, so a locale such as
    // fa-IR yields fa. Reading LocalConfiguration makes this recompose when the configuration
    // changes.
    val language = LocalConfiguration.current.locales[0].language
    // Any language outside ARABIC_SCRIPT_LANGUAGES, for example en or de, gets Work Sans.
    val family = if (language in ARABIC_SCRIPT_LANGUAGES) Changa else WorkSans
    // typography(family) is rebuilt on each recomposition of PixelTheme, while the colour scheme
    // is one shared value.
    MaterialTheme(
        colorScheme = PixelColorScheme,
        typography = typography(family),
        content = content,
    )
}

// The full logo.
@Composable
fun PixelLogo(modifier: Modifier = Modifier) {
    // ContentScale.Fit keeps the logo's aspect ratio inside the modifier's bounds. The content
    // description is the same fixed text as in PixelMark.
    Image(
        painter = painterResource(R.drawable.pixel_logo),
        contentDescription = "Pixel",
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}

// The navy icon mark.
@Composable
fun PixelMark(modifier: Modifier = Modifier) {
    // Differs from PixelLogo only in the drawable it paints.
    Image(
        painter = painterResource(R.drawable.pixel_icon_navy),
        contentDescription = "Pixel",
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
