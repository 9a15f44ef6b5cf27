package com.dorralin.moji.ui

// Default item key: no explicit key for any item.
object FilterChoiceGridDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets a key of its own.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
