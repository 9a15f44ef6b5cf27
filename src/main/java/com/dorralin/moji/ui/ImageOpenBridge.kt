/*
 * Turns image-open calls from WebView JavaScript into ImagePreviewItem lists for the handler. Both
 * entry points drop blank sources and truncate sizes to Int. They also post the handler call to
 * the main looper, because JavascriptInterface methods are called on a WebView background thread.
 */
package com.dorralin.moji.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONArray

internal class ImageOpenBridge(
    private val handler: (List<ImagePreviewItem>, Int) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onImageOpen(src: String, alt: String, title: String, width: Double, height: Double) {
        if (src.isBlank()) return

        val item = ImagePreviewItem(
            url = src,
            alt = alt,
            title = title,
            naturalWidth = width.toInt(),
            naturalHeight = height.toInt()
        )
        main.post {
            handler(listOf(item), 0)
        }
    }

    @JavascriptInterface
    fun onImagesOpen(imagesJson: String, index: Int) {
        if (imagesJson.isBlank()) return

        // Malformed JSON yields an empty list. Entries that are not objects or have a blank src
        // are skipped, so positions can differ from the page's array.
        val images = runCatching {
            val array = JSONArray(imagesJson)
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val src = item.optString("src")
                    if (src.isNotBlank()) {
                        add(
                            ImagePreviewItem(
                                url = src,
                                alt = item.optString("alt"),
                                title = item.optString("title"),
                                naturalWidth = item.optDouble("width", 0.0).toInt(),
                                naturalHeight = item.optDouble("height", 0.0).toInt()
                            )
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())

        if (images.isEmpty()) return
        // Clamps to the filtered list: index 5 with 3 images opens the last one.
        val safeIndex = index.coerceIn(0, images.lastIndex)
        main.post {
            handler(images, safeIndex)
        }
    }
}
