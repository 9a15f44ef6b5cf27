/*
 * Describes a labelled action whose URL and app action strings are each nullable.
 */
package com.dorralin.moji.data

data class MessageAction(
    val label: String,
    val url: String?,
    val appAction: String?
)
