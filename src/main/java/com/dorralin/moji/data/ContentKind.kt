/*
 * Distinguishes the two kinds of stored content, clips and notes.
 */
package com.dorralin.moji.data

enum class ContentKind {
    CLIP,
    NOTE
}
