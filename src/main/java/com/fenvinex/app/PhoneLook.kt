/*
 * Sets up the phone app's look: a colour scheme inside the brand theme, a set of sizes chosen from
 * the window's width and height, and shared composables that read those sizes. adaptiveFor turns
 * window dimensions into an Adaptive value, and LocalAdaptive carries that value down the tree.
 * ScreenColumn, PhoneHeader and RoundAction read LocalAdaptive to size the content width, the bar,
 * the logo and the buttons. RoundAction draws its icon with a private DrawScope helper whose
 * coordinates are all fractions of the canvas width, so the icons scale with the button.
 */
package com.fenvinex.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.fenvinex.brand.PixelColors
import com.fenvinex.brand.PixelLogo
import com.fenvinex.brand.PixelTheme

/**
 * Public, and used below for surfaceVariant and both surface containers, so tinted areas share one
 * shade.
 */
val PhoneLight = Color(0xFFF3F7F9)

/**
 * Orange carries primary actions and navy carries secondary actions and text; outlines reuse navy
 * at lower alpha instead of a separate grey.
 */
private val PhoneColors =
    lightColorScheme(
        primary = PixelColors.Orange,
        onPrimary = Color.White,
        primaryContainer = PixelColors.Orange,
        onPrimaryContainer = Color.White,
        secondary = PixelColors.Navy,
        onSecondary = Color.White,
        background = Color.White,
        onBackground = PixelColors.Navy,
        surface = Color.White,
        onSurface = PixelColors.Navy,
        surfaceVariant = PhoneLight,
        onSurfaceVariant = PixelColors.Navy.copy(alpha = 0.7f),
        error = Color(0xFFC62828),
        outline = PixelColors.Navy.copy(alpha = 0.35f),
        outlineVariant = PixelColors.Navy.copy(alpha = 0.15f),
        surfaceContainer = PhoneLight,
        surfaceContainerHigh = PhoneLight,
    )

/** The app's theme: the brand theme with the phone's colours over it. */
@Composable
fun PhoneTheme(content: @Composable () -> Unit) {
    // The inner MaterialTheme replaces only the colour scheme; typography is read from what is
    // already in effect at this point, so the outer theme's text styles are kept.
    PixelTheme {
        MaterialTheme(
            colorScheme = PhoneColors,
            typography = MaterialTheme.typography,
            content = content,
        )
    }
}

/** Sizes under one name, so that each screen grows with the phone by itself. */
data class Adaptive(
    val tier: Int,
    val maxContent: Int, // widest the content gets
    val header: Int, // height of the top bar
    val logo: Int, // height of the logo
    val roundSize: Int,
    val gutter: Int, // margin around the content
    val roundFont: Int,
    val roomy: Boolean,
)

/** The default when nothing provides one. */
val LocalAdaptive: ProvidableCompositionLocal<Adaptive> = compositionLocalOf { adaptiveFor(360, 800) }

/** Breakpoints that follow the Material 3 window size classes. */
fun adaptiveFor(
    widthDp: Int,
    heightDp: Int,
): Adaptive {
    // With little height the bar, the logo and the buttons shrink, so that nothing is cut off.
    val landscape = heightDp < 480
    // Width picks the tier and height only picks the landscape variants. For example,
    // adaptiveFor(700, 400) gives tier 2 with header 96, logo 60 and roundSize 40, while
    // adaptiveFor(700, 900) gives header 136, logo 72 and roundSize 48.
    return when {
        // Compact widths let the content span the whole width and ignore landscape, because their
        // sizes are already the smallest.
        widthDp < 600 ->
            Adaptive(
                tier = 1,
                maxContent = widthDp, header = 112,
                logo = 60, roundSize = 40,
                gutter = 24, roundFont = 48, roomy = false,
            )

        // Covers widths from 600 up to 839; 840 and above fall through to tier 3.
        widthDp < 840 ->
            Adaptive(
                tier = 2, maxContent = 640, header = if (landscape) 96 else 136,
                logo = if (landscape) 60 else 72, roundSize = if (landscape) 40 else 48,
                gutter = 32, roundFont = 52, roomy = true,
            )

        else ->
            Adaptive(
                tier = 3, maxContent = 900, header = if (landscape) 96 else 148,
                logo = if (landscape) 60 else 76, roundSize = if (landscape) 40 else 52,
                gutter = 40, roundFont = 56, roomy = true,
            )
    }
}

/**
 * A screen's root: everything in it is centred and grows with the width up to [Adaptive.maxContent].
 * [centerVertically] centres the content vertically instead of leaving it at the top.
 */
@Composable
fun ScreenColumn(
    centerVertically: Boolean = false,
    align: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    val adaptive = LocalAdaptive.current
    // BoxWithConstraints exposes the viewport's maxHeight, which the inner column needs as its
    // minimum height.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // widthIn before fillMaxWidth fills the width only up to maxContent. The minimum
            // height makes the column at least as tall as the screen, so Arrangement.Center has
            // room to centre in. Without it, the scrolling parent would wrap the content and
            // centring would do nothing. The gutter padding comes after heightIn, so it sits
            // inside that minimum height.
            Column(
                Modifier.widthIn(max = adaptive.maxContent.dp)
                    .fillMaxWidth()
                    .heightIn(min = this@BoxWithConstraints.maxHeight)
                    .padding(adaptive.gutter.dp),
                verticalArrangement = if (centerVertically) Arrangement.Center else Arrangement.Top,
                horizontalAlignment = align,
            ) {
                content()
            }
        }
    }
}

/**
 * The top bar: the logo centred and the language menu on the left (forced to LTR).
 */
@Composable
fun PhoneHeader() {
    val adaptive = LocalAdaptive.current
    Column(
        Modifier.fillMaxWidth().background(PixelColors.Navy),
        horizontalAlignment = Alignment.Start,
    ) {
        // A 3 dp orange stripe above the navy bar.
        Box(Modifier.fillMaxWidth().height(3.dp).background(PixelColors.Orange))
        // Forcing LTR keeps CenterStart on the left and keeps the start padding on the left even
        // in right-to-left languages.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Box(
                Modifier.fillMaxWidth().height(adaptive.header.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Only the height is set here; the box's Center alignment places the logo in the
                // middle of the bar.
                PixelLogo(Modifier.height(adaptive.logo.dp))
                // This align overrides the box's Center alignment for the menu only; the padding
                // is applied after it, so it pushes the menu 12 dp in from the left edge.
                LanguageMenu(
                    Modifier.align(Alignment.CenterStart).padding(start = 12.dp),
                )
            }
        }
    }
}

/** The kinds of round icon the app draws. */
enum class RoundIcon { CAST, VIEW, FILES }

/**
 * A large round button with a hand-drawn icon and its label below.
 * The default size and the text style come from [LocalAdaptive].
 */
@Composable
fun RoundAction(
    label: String,
    icon: RoundIcon,
    color: Color,
    onClick: () -> Unit,
    size: Dp = LocalAdaptive.current.roundSize.dp,
    enabled: Boolean = true,
) {
    Column(
        Modifier.padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The shadow comes before the clip so that it falls outside the circle. The clip comes
        // before the background and clickable, so both the fill and the ripple stay round. When
        // the button is disabled, the colour drops to 40% alpha and clicks are ignored.
        Box(
            Modifier
                .size(size)
                .shadow(8.dp, CircleShape)
                .clip(CircleShape)
                .background(if (enabled) color else color.copy(alpha = 0.4f))
                .border(2.dp, Color.White.copy(alpha = 0.35f), CircleShape)
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The canvas is square at 42% of the button; a 48 dp button gets a canvas of about 20
            // dp, and drawRoundIcon scales everything from that width.
            Canvas(Modifier.size(size * 0.42f)) { drawRoundIcon(icon) }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            label,
            color = PixelColors.Navy,
            textAlign = TextAlign.Center,
            style =
                if (LocalAdaptive.current.roomy) {
                    MaterialTheme.typography.titleLarge
                } else {
                    MaterialTheme.typography.titleMedium
                },
        )
    }
}

/** White vector icons, drawn over any colour. */
private fun DrawScope.drawRoundIcon(icon: RoundIcon) {
    // Both x and y are multiplied by the width, which keeps the shapes in proportion only because
    // the caller's canvas is square.
    val w = size.width
    // The stroke is 8% of the width; a canvas 50 px wide gives a 4 px stroke with rounded ends.
    val thick = Stroke(width = w * 0.08f, cap = StrokeCap.Round)
    when (icon) {
        // A screen with a play sign: cast to a screen
        RoundIcon.CAST -> {
            // The rectangle spans 0.04 to 0.96 across and 0.12 to 0.88 down, so it is centred with
            // equal margins.
            drawRoundRect(
                color = Color.White,
                topLeft = Offset(w * 0.04f, w * 0.12f),
                size = Size(w * 0.92f, w * 0.76f),
                cornerRadius = CornerRadius(w * 0.16f, w * 0.16f),
                style = thick,
            )
            // A right-pointing triangle with its tip at 0.66 and its vertical middle at 0.50,
            // centred inside the rectangle.
            val play =
                Path().apply {
                    moveTo(w * 0.40f, w * 0.32f)
                    lineTo(w * 0.66f, w * 0.50f)
                    lineTo(w * 0.40f, w * 0.68f)
                    close()
                }
            drawPath(play, Color.White, style = thick)
        }
        // A round lens: view the screen
        RoundIcon.VIEW -> {
            // The arc's bounds centre it at (0.5, 0.66) with radius 0.48. Compose measures angles
            // clockwise from three o'clock, so 200° to 340° passes through 270°, the top, and its
            // highest point lands at y 0.18.
            drawArc(
                color = Color.White,
                startAngle = 200f,
                sweepAngle = 140f,
                useCenter = false,
                topLeft = Offset(w * 0.02f, w * 0.18f),
                size = Size(w * 0.96f, w * 0.96f),
                style = thick,
            )
            // The pupil sits just above the arc's centre, inside the curve.
            drawCircle(
                color = Color.White,
                radius = w * 0.16f,
                center = Offset(w * 0.5f, w * 0.62f),
                style = thick,
            )
        }
        // A folder with an upward arrow: pick files
        RoundIcon.FILES -> {
            // The folder body runs from 0.30 to 0.96 down.
            drawRoundRect(
                color = Color.White,
                topLeft = Offset(w * 0.14f, w * 0.30f),
                size = Size(w * 0.72f, w * 0.66f),
                cornerRadius = CornerRadius(w * 0.10f, w * 0.10f),
                style = thick,
            )
            // The shaft runs from the tip at 0.04 down to 0.66, overlapping the folder's top edge
            // at 0.30.
            drawLine(Color.White, Offset(w * 0.5f, w * 0.04f), Offset(w * 0.5f, w * 0.66f), thick.width, cap = StrokeCap.Round)
            // This and the next line both end at the shaft's tip, forming the arrowhead's two
            // arms.
            drawLine(Color.White, Offset(w * 0.30f, w * 0.24f), Offset(w * 0.5f, w * 0.04f), thick.width, cap = StrokeCap.Round)
            drawLine(Color.White, Offset(w * 0.70f, w * 0.24f), Offset(w * 0.5f, w * 0.04f), thick.width, cap = StrokeCap.Round)
        }
    }
}
