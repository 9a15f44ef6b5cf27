package com.dorralin.moji.ui

/**
 * Declaration order sets ordinal and compareTo, so Soft < Medium < Strong.
 */
enum class GlassStrength { Soft, Medium, Strong }

/**
 * Where a glass surface sits: a bar is opaque, a secondary surface lets a little through.
 */
enum class GlassVariant(val strength: GlassStrength) {
    Bar(GlassStrength.Strong),
    Secondary(GlassStrength.Medium),
}
