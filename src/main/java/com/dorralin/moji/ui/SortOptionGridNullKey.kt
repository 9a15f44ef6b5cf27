package com.dorralin.moji.ui

// Default item key for the sort option list: no explicit key.
internal object SortOptionGridNullKey : (Any?) -> Any? {
    /**
     * A null key for every item leaves the list keying items by position.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
