/*
 * Content-type function that returns null for any item, including null.
 */
package com.dorralin.moji.ui

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
