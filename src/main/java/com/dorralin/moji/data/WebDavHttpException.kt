/*
 * IOException subtype that carries only a message string.
 */
package com.dorralin.moji.data

import java.io.IOException

class WebDavHttpException(
    message: String,
) : IOException(message)
