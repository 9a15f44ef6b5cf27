/*
 * Lists the reader font choices, each with a string used for storage.
 */
package com.dorralin.moji.ui

enum class ReaderFontFamily(val storageValue: String) {
    SYSTEM("system"), KAI("kai"), SERIF("serif"), SANS("sans"), IMPORTED("imported");
    /**
     * Unknown or null stored values map to SYSTEM.
     */
    companion object { fun from(value: String?): ReaderFontFamily = entries.firstOrNull { it.storageValue == value } ?: SYSTEM }
}
