/*
 * Extends WebView so that touch gestures drive both the page's editor script and a few native
 * behaviors. onTouchEvent records each touch stream. A still press held past the long-press
 * timeout asks the script to begin a table range selection and shows a magnifier. If the script
 * answers true, later events go to handleTableRangeTouch until the finger lifts. On release, a
 * qualifying leftward swipe calls onBodySwipeLeft and the script is asked to emit its selection,
 * while action modes started by the WebView are kept so they can be finished on demand or on
 * detach.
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
import kotlin.math.absoluteValue
import kotlin.math.hypot

class NoteSelectionWebView(context: Context) : WebView(context) {
    var interceptExternalLinks: Boolean = false
    /**
     * When true, action-mode callbacks are wrapped in SuppressingNoteSelectionActionModeCallback
     * before reaching the system; the flag is read each time a mode starts.
     */
    var suppressSystemSelectionMenu: Boolean = false
    var onBodySwipeLeft: (() -> Unit)? = null
    private var activeActionMode: ActionMode? = null
    private var selectionMagnifier: Magnifier? = null
    /**
     * Set to true only by the script's reply to beginTableRangeSelectionAt; while true, every
     * event except ACTION_DOWN skips the WebView's own handling.
     */
    private var tableRangeTracking = false
    /**
     * Uptime of the current ACTION_DOWN; 0 means no gesture is in progress, which also invalidates
     * late script replies.
     */
    private var touchDownAt = 0L
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var touchMoved = false
    private var tableLongPressTriggered = false
    /**
     * Finishes the last tracked mode, if any; a second call does nothing because the field is
     * cleared.
     */
    fun dismissSelectionActionMode() {
        activeActionMode?.finish()
        activeActionMode = null
    }
    override fun startActionMode(callback: ActionMode.Callback?): ActionMode? {
        val mode = super.startActionMode(if (suppressSystemSelectionMenu) callback?.let { SuppressingNoteSelectionActionModeCallback(it) } else callback)
        trackSelectionActionMode(mode)
        return mode
    }
    override fun startActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        val mode = super.startActionMode(
            if (suppressSystemSelectionMenu) callback?.let { SuppressingNoteSelectionActionModeCallback(it) } else callback,
            type
        )
        trackSelectionActionMode(mode)
        return mode
    }
    /**
     * Replaces the stored reference without finishing the previous mode and blanks the new mode's
     * title and subtitle, ignoring any failure while doing so.
     */
    private fun trackSelectionActionMode(mode: ActionMode?) {
        activeActionMode = mode
        if (mode != null) runCatching { mode.title = null; mode.subtitle = null }
    }
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // ACTION_DOWN is excluded so that a new gesture always passes through the normal path
        // below.
        if (tableRangeTracking && event.actionMasked != MotionEvent.ACTION_DOWN) return handleTableRangeTouch(event)
        val handled = super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking the gesture, so long-press and swipe
                // tracking see every event.
                parent?.requestDisallowInterceptTouchEvent(true)
                touchDownAt = SystemClock.uptimeMillis()
                touchStartX = event.x
                touchStartY = event.y
                lastTouchX = event.x
                lastTouchY = event.y
                touchMoved = false
                tableLongPressTriggered = false
                hideSelectionMagnifier()
            }
            MotionEvent.ACTION_MOVE -> {
                lastTouchX = event.x
                lastTouchY = event.y
                val deltaX = event.x - touchStartX
                val deltaY = event.y - touchStartY
                if (hypot(deltaX.toDouble(), deltaY.toDouble()) > ViewConfiguration.get(context).scaledTouchSlop) touchMoved = true
                val longPressThreshold = ViewConfiguration.getLongPressTimeout()
                val downTime = touchDownAt
                // The long press is detected only while move events arrive: the press must have
                // lasted at least the timeout, stayed within the slop and not fired already in
                // this gesture.
                if (downTime > 0L && SystemClock.uptimeMillis() - downTime >= longPressThreshold && !touchMoved && !tableLongPressTriggered) {
                    tableLongPressTriggered = true
                    // Coordinates are sent in density-independent units. The reply is JSON text,
                    // so a script value of true arrives as the string true; the touchDownAt check
                    // drops replies that come after this gesture ended or a new one began.
                    evaluateJavascript(
                        "(window.MojiNoteEditor&&window.MojiNoteEditor.beginTableRangeSelectionAt)?" +
                            "window.MojiNoteEditor.beginTableRangeSelectionAt(${cssCoordinate(event.x)},${cssCoordinate(event.y)}):false;"
                    ) { result -> if (this.touchDownAt == downTime && result == "true") tableRangeTracking = true }
                    showSelectionMagnifier(lastTouchX, lastTouchY)
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                val longPressThreshold = ViewConfiguration.getLongPressTimeout()
                // Any press that lasted the long-press timeout rules out a swipe, even if no move
                // event triggered the long press.
                val longPressPossible = touchDownAt > 0L && SystemClock.uptimeMillis() - touchDownAt >= longPressThreshold
                val deltaX = event.x - touchStartX
                val deltaY = event.y - touchStartY
                val edge = dp(24f)
                // With density 2, the swipe must start at least 48 px from both side edges, 144 px
                // below the top and 48 px above the bottom, and move left at least 112 px; for
                // example, dx -120 with dy 80 passes because 80 × 1.35 = 108 < 120.
                val isSwipe = event.actionMasked == MotionEvent.ACTION_UP &&
                    !longPressPossible && !tableLongPressTriggered &&
                    touchStartX >= edge && touchStartX <= width - edge &&
                    touchStartY >= dp(72f) && touchStartY <= height - dp(24f) &&
                    deltaX <= -dp(56f) && deltaX.absoluteValue > deltaY.absoluteValue * 1.35f
                // The gesture state is reset so the next ACTION_DOWN starts clean and pending
                // script replies for this gesture are ignored.
                touchDownAt = 0L
                touchMoved = false
                tableLongPressTriggered = false
                hideSelectionMagnifier()
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    performClick()
                    if (isSwipe) onBodySwipeLeft?.invoke()
                    // Let the editor script report the selection shortly after the touch ends.
                    postDelayed({
                        evaluateJavascript(
                            "window.MojiNoteEditor&&window.MojiNoteEditor.emitSelection&&window.MojiNoteEditor.emitSelection();",
                            null
                        )
                    }, 120L)
                }
            }
        }
        return handled
    }
    /**
     * Consumes every event while a range is being tracked. MOVE extends the range and keeps
     * tracking, and other unlisted actions are swallowed.
     */
    private fun handleTableRangeTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                evaluateJavascript(
                    "(window.MojiNoteEditor&&window.MojiNoteEditor.extendTableRangeSelectionAt)?" +
                        "window.MojiNoteEditor.extendTableRangeSelectionAt(${cssCoordinate(event.x)},${cssCoordinate(event.y)}):false;",
                    null
                )
                return true
            }
            // UP extends once more at the lift point and then falls through to the reset below;
            // CANCEL resets without extending.
            MotionEvent.ACTION_UP -> evaluateJavascript(
                "(window.MojiNoteEditor&&window.MojiNoteEditor.extendTableRangeSelectionAt)?" +
                    "window.MojiNoteEditor.extendTableRangeSelectionAt(${cssCoordinate(event.x)},${cssCoordinate(event.y)}):false;",
                null
            )
            MotionEvent.ACTION_CANCEL -> Unit
            else -> return true
        }
        tableRangeTracking = false
        touchDownAt = 0L
        touchMoved = false
        tableLongPressTriggered = false
        parent?.requestDisallowInterceptTouchEvent(false)
        hideSelectionMagnifier()
        performClick()
        return true
    }
    private fun showSelectionMagnifier(x: Float, y: Float) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // Built once on API 29 and later and then reused; if building fails, nothing is shown and
        // a later call tries again.
        val magnifier = selectionMagnifier ?: runCatching {
            Magnifier.Builder(this)
                .setSize(dp(108f).toInt(), dp(56f).toInt())
                .setCornerRadius(dp(28f))
                .setElevation(dp(8f))
                .setInitialZoom(1.35f)
                .build()
        }.getOrNull()?.also { selectionMagnifier = it } ?: return
        runCatching { magnifier.show(x, y) }
    }
    private fun hideSelectionMagnifier() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        runCatching { selectionMagnifier?.dismiss() }
    }
    /**
     * Turns view pixels into density-independent units; for example, 300 px at density 3 becomes
     * 100.
     */
    private fun cssCoordinate(value: Float): Float = value / resources.displayMetrics.density
    private fun dp(value: Float): Float = value * resources.displayMetrics.density
    /**
     * Always reports the click as handled, whatever the superclass returns.
     */
    override fun performClick(): Boolean { super.performClick(); return true }
    /**
     * The magnifier and action mode are cleared before the superclass detaches, so neither
     * outlives the window.
     */
    override fun onDetachedFromWindow() {
        hideSelectionMagnifier()
        dismissSelectionActionMode()
        super.onDetachedFromWindow()
    }
}
