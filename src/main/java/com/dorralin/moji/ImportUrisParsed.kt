package com.dorralin.moji

import android.net.Uri
import com.dorralin.moji.data.ImportService
import com.dorralin.moji.data.ImportSummary

/**
 * Parses separately picked files on the caller's thread, using the application context.
 */
internal fun MojiViewModel.parseUris(uris: List<Uri>): ImportSummary = ImportService.parseUris(getApplication(), uris)
