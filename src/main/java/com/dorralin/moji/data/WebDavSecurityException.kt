/*
 * Message-only IOException subtype that the connection-test failure filter matches by type.
 */
package com.dorralin.moji.data

import java.io.IOException

class WebDavSecurityException(message: String) : IOException(message)
