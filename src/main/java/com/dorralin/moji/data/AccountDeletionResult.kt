/*
 * Bundles an account deletion's restore token, deadline and message as required strings.
 */
package com.dorralin.moji.data

data class AccountDeletionResult(
    val restoreToken: String,
    val restoreDeadline: String,
    val message: String,
)
