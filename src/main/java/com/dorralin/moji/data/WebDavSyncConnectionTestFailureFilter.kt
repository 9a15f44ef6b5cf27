/*
 * Predicate that accepts a throwable only when it is a WebDavSecurityException.
 */
package com.dorralin.moji.data

private object WebDavSyncConnectionTestFailureFilter : (Throwable) -> Boolean {
    override fun invoke(error: Throwable) = error is WebDavSecurityException
}
