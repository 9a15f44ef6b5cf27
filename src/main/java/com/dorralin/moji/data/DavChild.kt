/*
 * Holds a child's url, whether it is a collection, and optional modification time.
 */
package com.dorralin.moji.data

internal data class DavChild(
    val url: String,
    val collection: Boolean,
    val lastModified: Long? = null,
)
