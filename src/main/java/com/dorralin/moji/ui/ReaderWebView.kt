/*
 * Reader WebView that sends annotation and selection commands to page-side JavaScript and reads
 * raw touches itself. onTouchEvent records each gesture's start time and position and tracks
 * movement. While selection preview is on and the long-press timeout has passed, a move shows a
 * magnifier. On release it may report a leftward page-turn swipe, clear the selection after a
 * plain tap, and fire the host callbacks. The host turns the preview on and off with
 * setSelectionPreviewActive. Action modes started through this view are tracked, so
 * dismissSelectionActionMode can finish the current one.
 */
package com.dorralin.moji.ui

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.view.ActionMode
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.webkit.WebView
import android.widget.Magnifier
import kotlin.math.abs
import kotlin.math.hypot

class ReaderWebView(context: Context) : WebView(context) {
    /**
     * onSelectionMode runs 260 ms after every ACTION_UP, and the other two callbacks run
     * synchronously during ACTION_UP.
     */
    var onSelectionMode: (() -> Unit)? = null
    var onPointerUp: (() -> Unit)? = null
    var onBodySwipeLeft: (() -> Unit)? = null
    private var activeActionMode: ActionMode? = null
    private var selectionPreviewActive = false
    private var selectionMagnifier: Magnifier? = null
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Zero means no finger is down; setSelectionPreviewActive and ACTION_UP both check for a value
     * above zero.
     */
    private var touchDownAt = 0L
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var touchMoved = false

    fun dismissSelectionActionMode() {
        activeActionMode?.finish()
        activeActionMode = null
    }

    fun clearSelection() {
        dismissSelectionActionMode()
        // Each script guards with &&, so nothing is called if the page has not defined that
        // function.
        evaluateJavascript("window.MojiClearSelection && window.MojiClearSelection();", null)
    }

    fun applyAnnotationHighlight(annotationId: String, quote: String, position: Int, color: String, hasNote: Boolean) {
        // Position is inserted as a bare number literal, while string arguments go through
        // jsString.
        evaluateJavascript(
            "window.MojiApplyAnnotation && window.MojiApplyAnnotation(${jsString(annotationId)}, ${jsString(quote)}, $position, ${jsString(color)}, ${if (hasNote) "true" else "false"});",
            null
        )
    }

    fun updateAnnotationColor(annotationId: String, color: String) {
        evaluateJavascript(
            "window.MojiUpdateAnnotationColor && window.MojiUpdateAnnotationColor(${jsString(annotationId)}, ${jsString(color)});",
            null
        )
    }

    fun removeAnnotationHighlight(annotationId: String) {
        evaluateJavascript("window.MojiRemoveAnnotation && window.MojiRemoveAnnotation(${jsString(annotationId)});", null)
    }

    fun scrollToAnnotation(annotationId: String, quote: String, position: Int) {
        evaluateJavascript(
            "window.MojiScrollToAnnotation && window.MojiScrollToAnnotation(${jsString(annotationId)}, ${jsString(quote)}, $position);",
            null
        )
    }

    fun setSelectionPreviewActive(active: Boolean) {
        selectionPreviewActive = active
        // The magnifier appears at once only while a touch is in progress, at the last recorded
        // point.
        if (active && touchDownAt > 0L) {
            showSelectionMagnifier(lastTouchX, lastTouchY)
        } else {
            hideSelectionMagnifier()
        }
    }

    override fun startActionMode(callback: android.view.ActionMode.Callback?): ActionMode? {
        // Both startActionMode overloads wrap the callback the same way and record the resulting
        // mode.
        val actionMode = super.startActionMode(callback?.let { SuppressingSelectionActionModeCallback(it) })
        trackSelectionActionMode(actionMode)
        return actionMode
    }

    override fun startActionMode(callback: android.view.ActionMode.Callback?, type: Int): ActionMode? {
        val actionMode = super.startActionMode(callback?.let { SuppressingSelectionActionModeCallback(it) }, type)
        trackSelectionActionMode(actionMode)
        return actionMode
    }

    private fun trackSelectionActionMode(actionMode: ActionMode?) {
        activeActionMode = actionMode
        actionMode?.let {
            // runCatching keeps a failure when clearing the title or subtitle from stopping the
            // mode from being recorded and returned.
            runCatching {
                it.title = null
                it.subtitle = null
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops ancestors from intercepting the rest of this gesture, and UP or CANCEL
                // releases it again.
                parent?.requestDisallowInterceptTouchEvent(true)
                touchDownAt = SystemClock.uptimeMillis()
                touchStartX = event.x
                touchStartY = event.y
                touchMoved = false
                lastTouchX = event.x
                lastTouchY = event.y
                hideSelectionMagnifier()
            }
            MotionEvent.ACTION_MOVE -> {
                lastTouchX = event.x
                lastTouchY = event.y
                // Once the finger strays beyond the touch slop from the start point, touchMoved
                // stays true until the next DOWN.
                touchMoved = touchMoved || hypot((event.x - touchStartX).toDouble(), (event.y - touchStartY).toDouble()) > ViewConfiguration.get(context).scaledTouchSlop
                val canShowMagnifier = SystemClock.uptimeMillis() - touchDownAt >= ViewConfiguration.getLongPressTimeout()
                if (selectionPreviewActive && canShowMagnifier) {
                    showSelectionMagnifier(lastTouchX, lastTouchY)
                }
            }
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                // If the finger was held for at least the long-press timeout, the gesture counts
                // as a long press, and both the swipe and tap handling below are skipped.
                val longPressReady = touchDownAt > 0L && SystemClock.uptimeMillis() - touchDownAt >= ViewConfiguration.getLongPressTimeout()
                val deltaX = event.x - touchStartX
                val deltaY = event.y - touchStartY
                // At density 2, the swipe must start 48 px or more from each side, 144 px below
                // the top and 48 px above the bottom, and travel at least 112 px left; dx = -150
                // with dy = 100 passes, since 150 > 135.
                val edgeSlop = dp(24f)
                // A quick, mostly horizontal leftward swipe that starts away from the screen edges
                val shouldTurnPage = !longPressReady &&
                    touchStartX >= edgeSlop &&
                    touchStartX <= width - edgeSlop &&
                    touchStartY >= dp(72f) &&
                    touchStartY <= height - dp(24f) &&
                    deltaX <= -dp(56f) &&
                    abs(deltaX) > abs(deltaY) * 1.35f
                lastTouchX = event.x
                lastTouchY = event.y
                // Resetting before hiding means a later setSelectionPreviewActive(true) will not
                // reopen the magnifier.
                touchDownAt = 0L
                hideSelectionMagnifier()
                // A quick, still tap during preview ends the preview and clears the page
                // selection.
                if (selectionPreviewActive && !touchMoved && !longPressReady) {
                    selectionPreviewActive = false
                    clearSelection()
                }
                performClick()
                if (shouldTurnPage) onBodySwipeLeft?.invoke()
                onPointerUp?.invoke()
                // A new delayed call is posted on every release, and earlier ones are not
                // cancelled.
                postDelayed({ onSelectionMode?.invoke() }, 260)
            }
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                touchDownAt = 0L
                hideSelectionMagnifier()
            }
        }
        return handled
    }

    private fun showSelectionMagnifier(x: Float, y: Float) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        // The magnifier is built once and cached; if building fails, the method returns without
        // showing anything. Below Q the default constructor is used.
        val magnifier = selectionMagnifier ?: runCatching {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) Magnifier(this) else Magnifier.Builder(this)
                .setSize(dp(108f).toInt(), dp(56f).toInt())
                .setCornerRadius(dp(28f))
                .setElevation(dp(8f))
                .setInitialZoom(1.35f)
                .build()
        }.getOrNull()?.also { selectionMagnifier = it } ?: return
        runCatching { magnifier.show(x, y) }
    }

    private fun hideSelectionMagnifier() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        runCatching { selectionMagnifier?.dismiss() }
    }

    /**
     * Converts dp to pixels, so 24 at density 3 gives 72.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    /**
     * Always reports the click as handled, whatever super returns.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
