package com.dorralin.moji.data

/**
 * The stored form of a category or tag name: runs of whitespace become one space and the ends are
 * trimmed. A null or blank name gives null.
 */
fun canonicalOrganizationName(name: String?): String? =
    name?.replace(Regex("\\s+"), " ")?.trim()?.takeIf(String::isNotEmpty)

@JvmName("canonicalOrganizationNameOf")
fun String?.canonicalOrganizationName(): String? = canonicalOrganizationName(this)

/**
 * Each tag in its canonical form; blank tags are dropped and a repeat of an earlier tag (ignoring
 * case) is dropped, keeping the first spelling and the order.
 */
fun canonicalTags(tags: Iterable<String>?): List<String> {
    val seen = HashSet<String>()
    return (tags ?: emptyList()).mapNotNull { canonicalOrganizationName(it) }.filter { seen.add(it.lowercase()) }
}

@JvmName("canonicalTagsOf")
fun Iterable<String>?.canonicalTags(): List<String> = canonicalTags(this)
