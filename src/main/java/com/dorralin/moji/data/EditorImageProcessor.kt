/*
 * Prepares image bytes for the editor: unsupported types are rejected, inputs within 8 MiB pass
 * through untouched, and larger JPEG, PNG, WebP or BMP inputs are re-encoded as WebP. Compression
 * decodes a downsampled bitmap and applies its EXIF orientation. It then alternates a sweep of
 * falling WebP qualities with a shrink of the bitmap until the output fits, recycling each
 * superseded bitmap along the way.
 */
package com.dorralin.moji.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale

import kotlin.math.roundToInt
import kotlin.math.sqrt

object EditorImageProcessor {
    private const val MAX_BYTES = 8 * 1024 * 1024

    private const val MAX_INITIAL_DIMENSION = 4096
    private const val MAX_DECODE_PIXELS = 8_000_000

    /**
     * Only these types are decoded and re-encoded; an oversized input of any other supported type
     * ends in CompressionFailed.
     */
    private val COMPRESSIBLE_MIME_TYPES = setOf(
        "image/jpeg", "image/png", "image/webp", "image/bmp",
    )

    fun prepare(bytes: ByteArray, mime: String): EditorImagePrepareResult {
        val normalizedMime = mime.lowercase(Locale.ROOT).substringBefore(';')
        if (ContentAssetStore.extensionForMime(normalizedMime) == null) {
            return EditorImagePrepareResult.UnsupportedFormat
        }

        // Within the limit the bytes are returned as is, with no decode or EXIF rotation.
        if (bytes.size <= MAX_BYTES) {
            return EditorImagePrepareResult.Ready(PreparedEditorImage(bytes, normalizedMime, false))
        }

        if (normalizedMime !in COMPRESSIBLE_MIME_TYPES) {
            return EditorImagePrepareResult.CompressionFailed
        }

        val compressed = compressToLimit(bytes)
            ?: return EditorImagePrepareResult.CompressionFailed

        // Compressed output always carries the WebP mime type and a true flag, whatever the input
        // type was.
        return EditorImagePrepareResult.Ready(
            PreparedEditorImage(compressed, "image/webp", true),
        )
    }

    private fun compressToLimit(source: ByteArray): ByteArray? {
        val decoded = decodeDownsampled(source) ?: return null
        val oriented = applyExifOrientation(source, decoded) ?: decoded
        // A rotated copy replaces the decoded bitmap, so the original is freed immediately.
        if (oriented !== decoded) decoded.recycle()
        var bitmap = oriented

        try {
            // Shrink the bitmap step by step until one of the WebP qualities fits the size limit.
            repeat(9) {
                encodeWebpBelowLimit(bitmap)?.let { return it }
                // Each round keeps 78% per side, about 61% of the pixels; for example, 3000x2000
                // becomes 2340x1560.
                val scale = 0.78f
                val nextWidth = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
                val nextHeight = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
                // Stops once rounding no longer shrinks anything; for example, a 1x1 bitmap stays
                // 1x1.
                if (nextWidth == bitmap.width && nextHeight == bitmap.height) return null
                val scaled = Bitmap.createScaledBitmap(bitmap, nextWidth, nextHeight, true)
                // createScaledBitmap can return the same instance, and that instance must not be
                // recycled while it is still in use.
                if (scaled !== bitmap) bitmap.recycle()
                if (scaled.isRecycled) return null
                bitmap = scaled
            }
            return null
        } finally {
            // Frees whichever bitmap is current on every exit, including the early return from
            // inside repeat.
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    private fun decodeDownsampled(source: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        // The bounds-only pass leaves non-positive dimensions when the bytes cannot be decoded as
        // an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Picks the tighter of the 4096-pixel side cap and the 8,000,000-pixel area cap, never
        // upscaling; for 6000x4000 these give 0.683 and 0.577, so 0.577 is used.
        var scale = minOf(
            1.0,
            MAX_INITIAL_DIMENSION.toDouble() / maxOf(bounds.outWidth, bounds.outHeight),
            sqrt(MAX_DECODE_PIXELS.toDouble() / (bounds.outWidth.toDouble() * bounds.outHeight)),
        )
        var sampleSize = 1
        // Rounds 1/scale up to a power of two: 1/0.577 = 1.73 gives 2, so 6000x4000 decodes as
        // 3000x2000.
        while (sampleSize < 1.0 / scale) sampleSize *= 2
        return BitmapFactory.decodeByteArray(
            source,
            0,
            source.size,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        )
    }

    private fun encodeWebpBelowLimit(bitmap: Bitmap): ByteArray? {
        val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            @Suppress("DEPRECATION")
            Bitmap.CompressFormat.WEBP
        }
        // Qualities run from high to low and the first non-empty result within MAX_BYTES wins, so
        // the highest fitting quality is kept.
        for (quality in intArrayOf(90, 80, 70, 60, 50)) {
            val output = ByteArrayOutputStream()
            if (bitmap.compress(format, quality, output)) {
                val encoded = output.toByteArray()
                if (encoded.isNotEmpty() && encoded.size <= MAX_BYTES) return encoded
            }
        }
        return null
    }

    private fun applyExifOrientation(source: ByteArray, bitmap: Bitmap): Bitmap? {
        val orientation = try {
            ExifInterface(ByteArrayInputStream(source))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (error: Exception) {
            // Unreadable EXIF is treated as upright, so compression still proceeds.
            ExifInterface.ORIENTATION_NORMAL
        }
        val matrix = Matrix()
        // Normal or unrecognized orientations return null, and the caller then keeps the decoded
        // bitmap without making a copy.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose is a 90-degree rotation followed by a horizontal mirror; transverse does
            // the same starting from -90 degrees.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return null
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
