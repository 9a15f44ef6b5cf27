package com.dorralin.moji

import android.net.Uri
import com.dorralin.moji.data.ImportService
import com.dorralin.moji.data.ImportSummary

/**
 * Parses a picked folder tree on the caller's thread, using the application context.
 */
internal fun MojiViewModel.parseTree(uri: Uri): ImportSummary = ImportService.parseTree(getApplication(), uri)
