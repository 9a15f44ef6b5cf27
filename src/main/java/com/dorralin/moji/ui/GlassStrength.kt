package com.dorralin.moji.ui

/**
 * Declaration order sets ordinal and compareTo, so Soft < Medium < Strong.
 */
enum class GlassStrength { Soft, Medium, Strong }
