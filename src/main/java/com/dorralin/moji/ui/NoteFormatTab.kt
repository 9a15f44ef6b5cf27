/*
 * The five format categories, TEXT through TABLE, in declaration order.
 */
package com.dorralin.moji.ui

internal enum class NoteFormatTab {
    TEXT,
    PARAGRAPH,
    INSERT,
    COLOR,
    TABLE,
}
