/*
 * Wraps the PDF export trigger as a no-argument function object. It captures the print WebView
 * state, the coroutine scope, the view model, the item, the context and the printing flag, and
 * each invoke forwards them to launchContentAction and returns its result.
 */
package com.dorralin.moji.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem
import kotlinx.coroutines.CoroutineScope

class ContentPdfAction(
    private val printWebView: MutableState<*>,
    private val scope: CoroutineScope,
    private val viewModel: MojiViewModel,
    private val item: ContentItem,
    private val context: Context,
    private val printing: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        return launchContentAction(printWebView, scope, viewModel, item, context, printing)
    }
}
