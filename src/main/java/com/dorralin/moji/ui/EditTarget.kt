package com.dorralin.moji.ui

/**
 * A data class, so targets with equal kind and value compare equal.
 */
private data class EditTarget(val kind: String, val value: String)
