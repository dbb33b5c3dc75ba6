/*
 * Builds light and dark Material 3 color schemes from PassportColors, plus an adjusted typography,
 * and provides a composable that wraps content in MaterialTheme using one of them. Both schemes
 * and the typography are created once at file level, so every call reuses the same objects. The
 * only runtime choice is the darkTheme flag, which defaults to the system dark-mode setting read
 * when the composable runs.
 */
package cn.zalleria.passport.sdk.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Any role not passed here keeps Material's light default (for example secondary and tertiary), so
 * only the roles listed carry palette colors.
 */
private val LightScheme = lightColorScheme(
    primary = PassportColors.primary,
    onPrimary = Color.White,
    primaryContainer = PassportColors.secondary,
    onPrimaryContainer = PassportColors.foreground,
    background = PassportColors.background,
    onBackground = PassportColors.foreground,
    surface = PassportColors.card,
    onSurface = PassportColors.foreground,
    surfaceVariant = PassportColors.secondary,
    onSurfaceVariant = PassportColors.mutedForeground,
    error = PassportColors.destructive,
    onError = Color.White,
    outline = PassportColors.border,
    outlineVariant = PassportColors.border,
)

/**
 * This scheme sets fewer roles than the light one: primaryContainer, onPrimaryContainer and
 * outlineVariant fall back to Material's dark defaults. onPrimary uses the dark card color instead
 * of white.
 */
private val DarkScheme = darkColorScheme(
    primary = PassportColors.primaryDark,
    onPrimary = PassportColors.darkCard,
    background = PassportColors.darkBackground,
    onBackground = PassportColors.darkForeground,
    surface = PassportColors.darkCard,
    onSurface = PassportColors.darkForeground,
    surfaceVariant = Color(0xFF332C24),
    onSurfaceVariant = PassportColors.darkMutedForeground,
    error = PassportColors.destructive,
    onError = Color.White,
    outline = PassportColors.darkBorder,
)

// 在 Material 默认排版上覆盖标题、正文与标签的字号、字重与行高。
private val PassportTypography = Typography().let { base ->
    base.copy(
        headlineSmall = base.headlineSmall.copy(fontSize = 22.sp, fontWeight = FontWeight.Bold),
        titleLarge = base.titleLarge.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
        titleMedium = base.titleMedium.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
        bodyLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp),
        bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp),
        labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
    )
}

/** Passport 主题包装：按 [darkTheme] 选择暗色或浅色配色方案（默认跟随系统）。 */
@Composable
fun PassportTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Flipping darkTheme only switches which prebuilt scheme is passed, so neither scheme is
    // rebuilt on recomposition.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkScheme else LightScheme,
        typography = PassportTypography,
        content = content,
    )
}
