/*
 * IOException subtype carrying only a message, separate from WebDavHttpException.
 */
package com.dorralin.moji.data

import java.io.IOException

class WebDavRateLimitException(
    message: String,
) : IOException(message)
