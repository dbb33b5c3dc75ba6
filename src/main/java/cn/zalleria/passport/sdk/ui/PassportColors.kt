/*
 * Holds a fixed palette in ARGB hex: a full light set and a smaller dark set. PassportTheme reads
 * these values to build its Material color schemes, and dark roles that have no dark constant
 * reuse a light value or an inline color.
 */
package cn.zalleria.passport.sdk.ui

import androidx.compose.ui.graphics.Color

/**
 * Passport SDK 的色板，以 sRGB 的 [androidx.compose.ui.graphics.Color] 固化。
 *
 * 映射（语义 → M3 角色，见 [PassportTheme]）：primary→primary，
 * background→background，card/foreground→surface/onSurface，
 * mutedForeground→onSurfaceVariant，border→outline，destructive→error。
 */
internal object PassportColors {
    // ── Light ────────────────────────────────────────────────────────────
    val background = Color(0xFFF8F5EF)
    val card = Color(0xFFFDFAF2)
    val foreground = Color(0xFF38312A)
    val mutedForeground = Color(0xFF7A6B58)
    val primary = Color(0xFFC8993F)
    /**
     * Used only as primary in the dark scheme, where the light-theme primary is replaced.
     */
    val primaryDark = Color(0xFFE0B870)
    val border = Color(0xFFE5DCC8)
    /**
     * Fills both primaryContainer and surfaceVariant in the light scheme.
     */
    val secondary = Color(0xFFF3EEE3)
    val destructive = Color(0xFFE5484D)
    /**
     * success and warning are not assigned to any color role in PassportTheme's schemes.
     */
    val success = Color(0xFF5E9B3F)
    val warning = Color(0xFFD89438)

    // ── Dark ─────────────────────────────────────────────────────────────
    val darkBackground = Color(0xFF1F1B16)
    val darkCard = Color(0xFF2A241D)
    val darkForeground = Color(0xFFF5EFE3)
    val darkMutedForeground = Color(0xFFB7A992)
    val darkBorder = Color(0xFF3D352B)
}
