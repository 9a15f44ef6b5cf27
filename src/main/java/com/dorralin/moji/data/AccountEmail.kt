/*
 * Normalizes a user-entered email by trimming and lowercasing it, then checks its shape and
 * length, throwing IllegalArgumentException with a user-facing message on any failure.
 */
package com.dorralin.moji.data

import kotlin.text.Regex

fun normalizeAccountEmail(value: String): String {
    val email = value.trim().lowercase()
    if (email.isBlank()) throw IllegalArgumentException("请输入邮箱")
    // atIndex <= 0 rejects input with no '@' or with an empty local part.
    val atIndex = email.lastIndexOf('@')
    if (atIndex <= 0) throw IllegalArgumentException(ACCOUNT_EMAIL_INVALID_MESSAGE)
    val localPart = email.substring(0, atIndex)
    // A single trailing dot on the domain is tolerated and dropped
    val domainPart = email.substring(atIndex + 1).removeSuffix(".")
    // Rejects an empty domain or one still ending in '.' after one dot is dropped, e.g. "a@b.."
    // leaves "b.".
    if (domainPart.isEmpty() || domainPart.endsWith(".")) {
        throw IllegalArgumentException(ACCOUNT_EMAIL_INVALID_MESSAGE)
    }
    val normalizedEmail = "$localPart@$domainPart"
    if (normalizedEmail.length > ACCOUNT_EMAIL_MAX_LEN || !normalizedEmail.matches(ACCOUNT_EMAIL_PATTERN)) {
        throw IllegalArgumentException(ACCOUNT_EMAIL_INVALID_MESSAGE)
    }
    return normalizedEmail
}

private val ACCOUNT_EMAIL_PATTERN = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
private const val ACCOUNT_EMAIL_MAX_LEN = 254
private const val ACCOUNT_EMAIL_INVALID_MESSAGE = "请输入有效的邮箱地址"
