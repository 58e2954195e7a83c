package com.welneria.fitnessgym.anim

import kotlin.math.abs

/**
 * Flat ARGB color palette.
 */
object Palette {
    const val BG = 0xFF10131A.toInt()
    const val FACE = 0xFF8E97AA.toInt()
    const val DARK = 0xFF232833.toInt()
    const val BODY = 0xFF353C4B.toInt()
    const val BODY_DARK = 0xFF3A4252.toInt()
    const val OUTLINE = 0xFF1A1E27.toInt()
    const val ACCENT = 0xFF3FA7D6.toInt()
    const val STEEL = 0xFFA7B0C2.toInt()
    const val GLOVE = 0xFFD7263D.toInt()
    const val PAD = 0xFF2E3442.toInt()
    const val MAT = 0xFF2C6E6A.toInt()
    const val CABLE = 0xFFD0D5DF.toInt()
    const val FLOOR = 0xFF1A1F29.toInt()
    const val FLOOR_LINE = 0xFF2A3140.toInt()
    const val FRAME = 0xFF566178.toInt()

    /** Resting muscle color. */
    const val MUSCLE = 0xFF8A4E55.toInt()

    /** Primary mover color. */
    const val PRIME = 0xFFFF4528.toInt()

    /** Synergist color. */
    const val SYNERGIST = 0xFFFFB020.toInt()

    /** Resting muscle fiber-texture stroke. */
    const val FIBER = 0xFFA86A73.toInt()

    /** Prime-mover fiber-texture stroke. */
    const val PRIME_FIBER = 0xFFFFD2B8.toInt()

    /** Synergist fiber-texture stroke. */
    const val SYN_FIBER = 0xFFFFE7B0.toInt()

    /**
     * Color for a named equipment part; unknown or null names fall back to FRAME.
     */
    fun named(n: String?): Int = when (n) {
        "accent" -> ACCENT
        "mat" -> MAT
        "pad" -> PAD
        "dark" -> DARK
        "steel" -> STEEL
        else -> FRAME
    }

    /** Linear per-channel ARGB mix, t clamped to 0..1. */
    fun lerp(a: Int, b: Int, t: Double): Int {
        // Clamping t keeps every channel between a and b, so the result never wraps past 0 or 255.
        val tc = t.coerceIn(0.0, 1.0)
        fun ch(shift: Int): Int {
            val ca = (a ushr shift) and 0xFF
            val cb = (b ushr shift) and 0xFF
            // toInt truncates toward zero, so a half-way mix of 0x00 and 0xFF gives 0x7F (127.5 ->
            // 127); the mask keeps the sign bits of the packed int out of the channel.
            return (ca + (cb - ca) * tc).toInt() and 0xFF
        }
        return (ch(24) shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /** Replaces [c]'s alpha with [a] (clamped 0..1). */
    fun alpha(c: Int, a: Double): Int {
        // Alpha 0.5 becomes byte 127 (127.5 truncated), and 1.0 gives 255.
        val alphaByte = (a.coerceIn(0.0, 1.0) * 255).toInt()
        // Masking with 0x00FFFFFF keeps RGB and drops the old alpha, so any input alpha is
        // replaced rather than mixed.
        return (c and 0x00FFFFFF) or (alphaByte shl 24)
    }

    /** f < 1 darkens toward black, f >= 1 brightens toward white (t = |f-1| clamped to 1). */
    fun shade(c: Int, f: Double): Int {
        val target = if (f < 1.0) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        // Alpha is lerped toward 0xFF as well, so f = 0.5 also moves a translucent color halfway
        // to opaque.
        return lerp(c, target, abs(f - 1.0))
    }
}
