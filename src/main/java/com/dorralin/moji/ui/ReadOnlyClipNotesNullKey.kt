/*
 * Provides a function that ignores its argument and always returns null.
 */
package com.dorralin.moji.ui

private object ReadOnlyClipNotesNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }

}
