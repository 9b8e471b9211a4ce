/*
 * Draws small flag icons for each app language on a Canvas and builds a language picker around
 * them. Each flag is laid out on a fixed grid whose unit comes from the canvas width alone: 30
 * units for Iraq and Kurdistan, 60 for the UK. The grid assumes a 3:2 canvas. LanguageMenu shows
 * the current language's flag in a round button, and the button toggles a popup row with one flag
 * per AppLang entry. Choosing a different entry calls AppLanguage.choose and then recreates the
 * hosting Activity, which it finds by unwrapping ContextWrappers.
 */
package com.fenvinex.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.fenvinex.brand.PixelColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun Flag(
    lang: AppLang,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier
            .clip(RoundedCornerShape(2.dp)),
    ) {
        // The when has no else branch, so adding an AppLang entry fails to compile until it gets a
        // flag here.
        when (lang) {
            AppLang.EN -> drawUk()
            AppLang.AR -> drawIraq()
            AppLang.CKB -> drawKurdistan()
        }
    }
}

private val IraqRed = Color(0xFFCE1126)
private val IraqGreen = Color(0xFF007A3D)
private val KurdRed = Color(0xFFED2024)
private val KurdGreen = Color(0xFF278E43)
private val KurdSun = Color(0xFFFEBD11)
private val UkBlue = Color(0xFF012169)
private val UkRed = Color(0xFFC8102E)

private fun DrawScope.drawIraq() {
    // Only the width sets the scale, and heights assume 20 units. For example, a 22dp-wide canvas
    // gives a unit of about 0.733dp, so each 6.67-unit stripe is about 4.9dp tall.
    val unit = size.width / 30f
    drawRect(Color.White)
    drawRect(IraqRed, Offset.Zero, Size(30f * unit, 6.67f * unit))
    drawRect(Color.Black, Offset(0f, 13.33f * unit), Size(30f * unit, 6.67f * unit))

    // The text goes through the platform Paint on the native canvas, because DrawScope has no text
    // call that takes only a Paint. The text size and baseline are in grid units so they scale
    // with the flag.
    drawIntoCanvas { canvas ->
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = IraqGreen.toArgb()
            textSize = unit * 5.2f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        canvas.nativeCanvas.drawText("الله أكبر", 15f * unit, 11.9f * unit, paint)
    }
}

private fun DrawScope.drawKurdistan() {
    val unit = size.width / 30f
    drawRect(Color.White)
    drawRect(KurdRed, Offset.Zero, Size(30f * unit, 6.67f * unit))
    drawRect(KurdGreen, Offset(0f, 13.33f * unit), Size(30f * unit, 6.67f * unit))

    // Point (r, d) relative to the sun's centre (15, 10), rotated by angle a.
    fun p(a: Double, r: Float, d: Float) = Offset(
        (15 + r * cos(a) - d * sin(a)).toFloat() * unit,
        (10 + r * sin(a) + d * cos(a)).toFloat() * unit,
    )

    val sun = Path()
    val rays = 21
    // The 21 rays are spaced 2π/21 apart, about 17.1°. Each ray is its own closed triangle, and
    // all of them are filled together in one path.
    repeat(rays) { ray ->
        val a = ray * 2.0 * PI / rays
        sun.moveTo(p(a, 0f, -4.6f).x, p(a, 0f, -4.6f).y)
        sun.lineTo(p(a, .55f, -2f).x, p(a, .55f, -2f).y)
        sun.lineTo(p(a, -.55f, -2f).x, p(a, -.55f, -2f).y)
        sun.close()
    }
    drawPath(sun, KurdSun)
    // The disc radius of 2.2 covers the ray bases, which lie about 2.07 units from the centre, so
    // only the pointed ends show.
    drawCircle(KurdSun, radius = 2.2f * unit, center = Offset(15f * unit, 10f * unit))
}

private fun DrawScope.drawUk() {
    // This flag uses a 60×40 grid with its centre at (30, 20).
    val unit = size.width / 60f
    drawRect(UkBlue)
    // The white diagonals are 8 units wide and act as the border for the narrower red ones drawn
    // inside them.
    drawUkDiagonals(Color.White, 8f, unit)

    // Red diagonals only within these triangles (counterchanged saltire).
    val quadrants = Path()
    // Each triangle spans half of one quadrant, on one side of the diagonal through that quadrant.
    // The red stripe drawn inside the clip therefore shows only on that side, which puts it off
    // the centre line.
    quadrants.triangle(unit, 30f, 20f, 60f, 20f, 60f, 40f)
    quadrants.triangle(unit, 30f, 20f, 30f, 40f, 0f, 40f)
    quadrants.triangle(unit, 30f, 20f, 0f, 20f, 0f, 0f)
    quadrants.triangle(unit, 30f, 20f, 30f, 0f, 60f, 0f)
    clipPath(quadrants, ClipOp.Intersect) {
        drawUkDiagonals(UkRed, 5f, unit)
    }
    // Red cross with a white border.
    drawUkCross(Color.White, 12f, unit)
    drawUkCross(UkRed, 7f, unit)
}

/**
 * Both lines join opposite corners of the 60×40 grid. The stroke width is centred on each line,
 * and the parts past the corners are cut off by the canvas bounds.
 */
private fun DrawScope.drawUkDiagonals(color: Color, width: Float, unit: Float) {
    drawLine(color, Offset.Zero, Offset(60f * unit, 40f * unit), width * unit)
    drawLine(color, Offset(60f * unit, 0f), Offset(0f, 40f * unit), width * unit)
}

private fun DrawScope.drawUkCross(color: Color, width: Float, unit: Float) {
    drawLine(color, Offset(30f * unit, 0f), Offset(30f * unit, 40f * unit), width * unit)
    drawLine(color, Offset(0f, 20f * unit), Offset(60f * unit, 20f * unit), width * unit)
}

private fun Path.triangle(
    unit: Float,
    x1: Float, y1: Float,
    x2: Float, y2: Float,
    x3: Float, y3: Float,
) {
    moveTo(x1 * unit, y1 * unit)
    lineTo(x2 * unit, y2 * unit)
    lineTo(x3 * unit, y3 * unit)
    close()
}

/**
 * Activity is tested before ContextWrapper because an Activity is itself a ContextWrapper. The
 * recursion follows baseContext until it reaches an Activity, and returns null when the chain ends
 * in a plain Context.
 */
private fun Context.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }

@Composable
fun LanguageMenu(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // This value is read only once per composition. After a new language is chosen, the Activity
    // is recreated, and the rebuilt composition reads the new language.
    val current = remember { AppLanguage.current(context) }
    val open = remember { mutableStateOf(false) }
    val label = stringResource(R.string.language_menu)

    // Forcing left-to-right keeps the button, the popup anchor and the row order the same whatever
    // direction the selected language uses.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(modifier = modifier) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(
                        if (open.value) Color.White.copy(alpha = 0.06f) else Color.Transparent,
                    )
                    .border(
                        1.dp,
                        Color.White.copy(alpha = if (open.value) 0.3f else 0.1f),
                        CircleShape,
                    )
                    .semantics {
                        // The spoken label combines the menu string with the current language's
                        // own name, because the button itself shows only a flag.
                        contentDescription = "$label: ${current.native}"
                        role = Role.Button
                    }
                    .clickable { open.value = !open.value },
                contentAlignment = Alignment.Center,
            ) {
                Flag(current, Modifier.size(width = 22.dp, height = 15.dp))
            }

            if (open.value) {
                // The popup is offset 48dp down from the anchor's top, which places it 8dp below
                // the 40dp button. Because it is focusable, a tap outside or a back press goes to
                // onDismissRequest and closes it.
                Popup(
                    alignment = Alignment.TopStart,
                    offset = IntOffset(
                        x = 0,
                        y = with(LocalDensity.current) { 48.dp.roundToPx() },
                    ),
                    onDismissRequest = { open.value = false },
                    properties = PopupProperties(focusable = true),
                ) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(PixelColors.Navy.copy(alpha = 0.97f))
                            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
                            .padding(6.dp)
                            .semantics { contentDescription = label },
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Options appear in AppLang declaration order, from left to right.
                        AppLang.entries.forEach { option ->
                            val isCurrent = option == current
                            Box(
                                modifier = Modifier
                                    .size(48.dp, 44.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(
                                        if (isCurrent) Color.White.copy(alpha = 0.1f) else Color.Transparent,
                                    )
                                    .then(
                                        if (isCurrent) Modifier.border(
                                            1.dp, PixelColors.Orange, RoundedCornerShape(12.dp),
                                        ) else Modifier,
                                    )
                                    .semantics {
                                        contentDescription = option.native
                                        selected = isCurrent
                                        role = Role.Button
                                    }
                                    .clickable {
                                        // The popup closes on every tap. Tapping the language
                                        // already in use does nothing else.
                                        open.value = false
                                        if (!isCurrent) {
                                            AppLanguage.choose(context, option)
                                            // The Activity is recreated so the resources load
                                            // again in the chosen language. If no Activity is
                                            // found, the choice is still stored but the screen
                                            // does not change.
                                            context.findActivity()?.recreate()
                                        }
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Flag(option, Modifier.size(width = 27.dp, height = 18.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
