/*
 * IOException with a fixed message, carrying the cooldown end time in until.
 */
package com.dorralin.moji.data

import java.io.IOException

class WebDavSyncCooldownException(val until: Long) : IOException("WebDAV 请求频率受限，稍后自动重试")
