/*
 * Wraps a base comparator and falls back to ascending ord only when the base reports a tie.
 */
package com.dorralin.moji.data

/** `base` 相同时按 `ord` 升序（null 视为最大）；用于 `manualContentItems`。 */
class ManualOrdTiebreak(
    private val base: Comparator<ContentItem>,
) : Comparator<ContentItem> {
    override fun compare(
        first: ContentItem,
        second: ContentItem,
    ): Int {
        val primary = base.compare(first, second)
        return if (primary != 0) {
            primary
        } else {
            // A null ord counts as Long.MAX_VALUE, so ord 3 sorts before null, and null ties with
            // an ord of exactly that value.
            compareValues(first.ord ?: Long.MAX_VALUE, second.ord ?: Long.MAX_VALUE)
        }
    }
}
