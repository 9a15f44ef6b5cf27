/*
 * Pairs a kind string with a value string, and equality compares both fields.
 */
package com.dorralin.moji.ui

internal data class EditTarget(val kind: String, val value: String)
