/*
 * Builds a shared visual style for screens from Material 3 and Compose primitives: a gradient
 * backdrop with corner glows and a dot grid, a gradient-filled panel with a top highlight, a round
 * initials badge, and color sets for text fields and buttons. Everything theme-dependent goes
 * through chromePalette, which reads MaterialTheme on each call and picks the light or dark
 * ChromePalette by background luminance. Because of that, every helper here is @Composable and
 * must run inside a MaterialTheme. No state is kept between calls.
 */
package com.lanrivik.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Fixed brand colors used in both themes, unlike the palette values below.
 */
private val BrandBlue = Color(0xFF2A86DF)
private val BrandBlueDeep = Color(0xFF1F72C2)
private val LightBrandFade = Color(0xFF317BC7).copy(alpha = 0.16f)

/**
 * Holds every theme-dependent value the helpers read, so the light and dark branches of
 * chromePalette must fill the same fields.
 */
@Immutable
private data class ChromePalette(
    val backdropStart: Color,
    val backdropEnd: Color,
    val glowLeft: Color,
    val glowRight: Color,
    val dotColor: Color,
    val surfaceTop: Color,
    val surfaceBottom: Color,
    val borderColor: Color,
    val borderStrong: Color,
    val highlightColor: Color,
    val fieldUnfocused: Color,
    val fieldFocused: Color,
    val fieldDisabled: Color,
    val ghostContainer: Color,
    val shadowElevation: Dp
)

@Composable
private fun chromePalette(): ChromePalette {
    // The theme counts as light when the background's relative luminance is above 0.5. A mid-grey
    // background exactly at 0.5 gets the dark palette.
    val isLightTheme = MaterialTheme.colorScheme.background.luminance() > 0.5f
    return if (isLightTheme) {
        // Light palette, with half the shadow elevation of the dark one.
        ChromePalette(
            backdropStart = Color(0xFFEDF4FC),
            backdropEnd = Color(0xFFE2EDF9),
            glowLeft = Color(0xFF68A5DE).copy(alpha = 0.16f),
            glowRight = Color(0xFF60A9E9).copy(alpha = 0.12f),
            dotColor = Color(0xFF6F95BA).copy(alpha = 0.14f),
            surfaceTop = Color(0xFFF8FCFF),
            surfaceBottom = Color(0xFFF4FAFF),
            borderColor = Color(0xFF436B95).copy(alpha = 0.18f),
            borderStrong = Color(0xFF3D6998).copy(alpha = 0.3f),
            highlightColor = Color.White.copy(alpha = 0.56f),
            fieldUnfocused = Color(0xFFF1F8FF),
            fieldFocused = Color.White,
            fieldDisabled = Color(0xFFE7F1FA),
            ghostContainer = Color(0xFFE7F1FA),
            shadowElevation = 8.dp
        )
    } else {
        // Dark palette. Several fields carry their own alpha, so the backdrop or gradient behind
        // them shows through.
        ChromePalette(
            backdropStart = Color(0xFF060B14),
            backdropEnd = Color(0xFF0D1423),
            glowLeft = Color(0xFF4188DD).copy(alpha = 0.26f),
            glowRight = Color(0xFF3F6DDC).copy(alpha = 0.22f),
            dotColor = Color(0xFF42648F).copy(alpha = 0.16f),
            surfaceTop = Color(0xFF162133),
            surfaceBottom = Color(0xFF111B2C),
            borderColor = Color(0xFF7CAAE0).copy(alpha = 0.22f),
            borderStrong = Color(0xFF7CAAE0).copy(alpha = 0.36f),
            highlightColor = Color.White.copy(alpha = 0.14f),
            fieldUnfocused = Color(0xFF09111D).copy(alpha = 0.74f),
            fieldFocused = Color(0xFF0C1624).copy(alpha = 0.9f),
            fieldDisabled = Color(0xFF09111D).copy(alpha = 0.52f),
            ghostContainer = Color(0xFF213044).copy(alpha = 0.82f),
            shadowElevation = 16.dp
        )
    }
}

/**
 * Fills all available space with a diagonal gradient. It draws two radial glows and a dot grid on
 * a Canvas, then places content on top with TopStart alignment.
 */
@Composable
fun TelegramBackdrop(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit = {}
) {
    val palette = chromePalette()
    // Repeats chromePalette's luminance test, because the glow radii and dot size also differ by
    // theme and ChromePalette does not carry them.
    val isLightTheme = MaterialTheme.colorScheme.background.luminance() > 0.5f
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(palette.backdropStart, palette.backdropEnd)
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The Canvas is declared before content, so all decoration is drawn underneath the
        // caller's children.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Soft glows near the top corners
            val leftGlowCenter = Offset(size.width * 0.08f, size.height * 0.04f)
            // The radius scales with the shorter side. On a 400 by 800 px canvas in the light
            // theme it is 400 × 0.34 = 136 px, centred at (32, 32).
            val leftGlowRadius = size.minDimension * if (isLightTheme) 0.34f else 0.42f
            // The gradient's radius equals the drawn circle's radius, so the glow fades fully to
            // transparent exactly at the circle edge and leaves no hard rim.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(palette.glowLeft, Color.Transparent),
                    center = leftGlowCenter,
                    radius = leftGlowRadius
                ),
                radius = leftGlowRadius,
                center = leftGlowCenter
            )

            val rightGlowCenter = Offset(size.width * 0.92f, size.height * 0.06f)
            val rightGlowRadius = size.minDimension * if (isLightTheme) 0.26f else 0.34f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(palette.glowRight, Color.Transparent),
                    center = rightGlowCenter,
                    radius = rightGlowRadius
                ),
                radius = rightGlowRadius,
                center = rightGlowCenter
            )

            // Regular grid of small dots over the whole backdrop
            val cellSize = 42.dp.toPx()
            // Dots start 24 dp in from the top-left corner and repeat every 42 dp. At density 1
            // with a 200 px width, the columns fall at x = 24, 66, 108, 150 and 192, which gives
            // five columns.
            var x = 24.dp.toPx()
            while (x < size.width) {
                // Each column restarts y at 24 dp, so the dots form a regular grid and not a
                // diagonal pattern.
                var y = 24.dp.toPx()
                while (y < size.height) {
                    drawCircle(
                        color = palette.dotColor,
                        radius = (if (isLightTheme) 1.05f else 1.2f).dp.toPx(),
                        center = Offset(x, y)
                    )
                    y += cellSize
                }
                x += cellSize
            }
        }
        content()
    }
}

/**
 * The Surface supplies the shadow and a 1 dp border but paints nothing itself. The inner Box draws
 * the fill, so the fill must be clipped to the same shape.
 */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(18.dp),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    highlightAlpha: Float = 0.18f,
    content: @Composable BoxScope.() -> Unit
) {
    val palette = chromePalette()
    Surface(
        modifier = modifier,
        shape = shape,
        color = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = palette.shadowElevation,
        border = BorderStroke(1.dp, palette.borderColor)
    ) {
        // Modifier order matters here. clip comes first so the gradient follows the rounded
        // corners. padding comes last, so the background and highlight cover the full panel while
        // only the content is inset.
        Box(
            modifier = Modifier
                .clip(shape)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            palette.surfaceTop,
                            palette.surfaceBottom
                        )
                    )
                )
                .drawWithContent {
                    // The content is drawn before the highlight rectangle, so the highlight sits
                    // over the content as well as the fill.
                    drawContent()
                    drawRect(
                        brush = Brush.verticalGradient(
                            listOf(
                                palette.highlightColor.copy(alpha = highlightAlpha.coerceAtMost(1f)),
                                Color.Transparent
                            )
                        )
                    )
                }
                .padding(contentPadding),
            contentAlignment = Alignment.TopStart,
            content = content
        )
    }
}

@Composable
fun AvatarOrb(
    label: String,
    modifier: Modifier = Modifier,
    diameter: Dp = 52.dp
) {
    // Builds up to two uppercase initials from the label's space-separated words. For example, "
    // north  wind port" trims, splits on single spaces, drops the empty pieces between doubled
    // spaces, keeps "north" and "wind", and yields "NW".
    val initials = label
        .trim()
        .split(" ")
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString(separator = "") { it.first().uppercase() }
        .ifBlank { "IC" }

    // The circle clip is applied before the background, so the gradient fills only the round area
    // of the given diameter.
    Box(
        modifier = modifier
            .size(diameter)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(BrandBlue, BrandBlueDeep))),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = initials,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * Maps the palette onto outlined text field colors. Container and border colors follow the theme
 * palette, while text, icon, label and placeholder colors come from the theme's onBackground and
 * onSurfaceVariant.
 */
@Composable
fun glassFieldColors(): TextFieldColors {
    val palette = chromePalette()
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = MaterialTheme.colorScheme.onBackground,
        unfocusedTextColor = MaterialTheme.colorScheme.onBackground,
        focusedContainerColor = palette.fieldFocused,
        unfocusedContainerColor = palette.fieldUnfocused,
        disabledContainerColor = palette.fieldDisabled,
        cursorColor = BrandBlue,
        focusedBorderColor = palette.borderStrong,
        unfocusedBorderColor = palette.borderColor,
        disabledBorderColor = palette.borderColor.copy(alpha = 0.7f),
        focusedLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unfocusedLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        focusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
        focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * A solid BrandBlue button with white content, the same in both themes.
 */
@Composable
fun brandButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = BrandBlue,
    contentColor = Color.White
)

/**
 * A muted button whose container comes from the current palette, so its translucency differs
 * between the light and dark themes.
 */
@Composable
fun ghostButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = chromePalette().ghostContainer,
    contentColor = MaterialTheme.colorScheme.onBackground
)

/**
 * A button colored entirely from the theme's error and onError colors, independent of the palette.
 */
@Composable
fun dangerButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = MaterialTheme.colorScheme.error,
    contentColor = MaterialTheme.colorScheme.onError
)
