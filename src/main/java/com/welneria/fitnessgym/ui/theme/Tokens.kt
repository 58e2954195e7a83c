/*
 * Maps the shared Palette integers to Compose colours and builds the app's dark Material 3 scheme
 * from them. text is textDim's colour passed through shade with factor 1.8. GymTheme reuses these
 * tokens, so Material components and screens that read Tokens directly use the same colours.
 */
package com.welneria.fitnessgym.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.welneria.fitnessgym.anim.Palette

/** The app's colours, from [Palette]. */
object Tokens {
    val bg = Color(Palette.BG)
    val surface = Color(Palette.DARK)
    val prime = Color(Palette.PRIME)
    val synergist = Color(Palette.SYNERGIST)
    val accent = Color(Palette.ACCENT)
    val textDim = Color(Palette.FACE)
    val text = Color(Palette.shade(Palette.FACE, 1.8))
}

/** The dark Material 3 theme the app runs in. */
@Composable
fun GymTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = darkColorScheme(
        primary = Tokens.prime, onPrimary = Color.White, secondary = Tokens.accent,
        background = Tokens.bg, surface = Tokens.surface, onBackground = Tokens.text, onSurface = Tokens.text,
        secondaryContainer = Color(Palette.BODY), surfaceContainer = Color(Palette.DARK),
    ),
    content = content,
)
