package com.dorralin.moji.ui

/**
 * storageValue is what gets persisted; changing it sends saved values to SYSTEM.
 */
enum class UiFontFamily(val storageValue: String) {
    SYSTEM("system"),
    KAI("kai"),
    READER("reader");

    companion object {
        /**
         * A null or unknown value falls back to SYSTEM.
         */
        fun from(value: String?): UiFontFamily =
            entries.firstOrNull { it.storageValue == value } ?: SYSTEM
    }
}
