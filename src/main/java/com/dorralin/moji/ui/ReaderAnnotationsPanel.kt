/*
 * Shows annotation records as a scrolling list inside a popup card placed just below an anchor
 * rectangle and centred horizontally. The card fades, slides and scales in once when it first
 * enters composition. Tapping a row calls onAnnotationClick. When editable is true, each row also
 * has a delete button that calls onDelete. The close button, a back press and a tap outside all
 * call onDismiss. annotationDisplayColor turns a stored colour string into a Compose colour and
 * uses a fixed colour when the string cannot be parsed.
 */
package com.dorralin.moji.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.dorralin.moji.data.AnnotationRecord
import kotlin.math.roundToInt

@Composable
fun ReaderAnnotationsPanel(
    annotations: List<AnnotationRecord>,
    topAnchor: Rect,
    editable: Boolean,
    onDismiss: () -> Unit,
    onAnnotationClick: (AnnotationRecord) -> Unit,
    onDelete: (AnnotationRecord) -> Unit
) {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Leaves 12dp of margin on each side and caps the width for wide screens: a 360dp screen gives
    // 336dp, and a 600dp screen gives 576dp, which is capped to 520dp.
    val panelWidth = (configuration.screenWidthDp - 24).dp.coerceAtMost(520.dp)
    // Uses 54% of the screen height with a floor of 280dp: 800dp gives 432dp, while 480dp gives
    // 259.2dp and is raised to 280dp.
    val maxPanelHeight = (configuration.screenHeightDp * 0.54f).dp.coerceAtLeast(280.dp)
    // Converted to pixels because PopupPositionProvider works in integer pixels, not dp.
    val safePadding = with(density) { 12.dp.roundToPx() }
    val topGap = with(density) { 8.dp.roundToPx() }
    // Starts false so the first frame draws with reveal at 0; the effect below then flips it and
    // the float animates from 0 to 1 over 240ms.
    var visible by remember { mutableStateOf(false) }
    val reveal by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = 240),
        label = "annotation-drawer-reveal"
    )

    // Keyed on Unit, so this runs once each time the panel enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        visible = true
    }

    // Keyed on the anchor and pixel sizes, so a moved anchor or density change builds a new
    // provider and the popup is repositioned.
    val popupPositionProvider = remember(topAnchor, safePadding, topGap) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                // Centered horizontally; placed just below the anchor, or at the margin when there is no anchor.
                val anchorTop = if (topAnchor == Rect.Zero) safePadding else topAnchor.bottom.roundToInt() + topGap
                // The floor keeps the range non-empty, because coerceIn throws when its minimum
                // exceeds its maximum. With a 1080px window, 36px padding and a 1060px popup, the
                // raw value is -16, so maxX becomes 36.
                val maxX = (windowSize.width - popupContentSize.width - safePadding).coerceAtLeast(safePadding)
                val maxY = (windowSize.height - popupContentSize.height - safePadding).coerceAtLeast(safePadding)
                // Centred, then kept inside the margins: a 1080px window with a 1000px popup gives
                // 40, and that stays 40 because it lies between 36 and 44.
                val x = ((windowSize.width - popupContentSize.width) / 2).coerceIn(safePadding, maxX)
                // Pushes the panel up when it would run past the bottom edge. With a 2000px
                // window, a 900px popup, 36px padding and an anchor at 1500px, maxY is 1064, so y
                // becomes 1064.
                val y = anchorTop.coerceIn(safePadding, maxY)
                return IntOffset(x, y)
            }
        }
    }

    // focusable is needed for the back press to reach the popup. With clipping disabled, the
    // window may extend past the screen bounds, so the provider's clamping is what keeps the card
    // on screen.
    Popup(
        popupPositionProvider = popupPositionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            clippingEnabled = false
        )
    ) {
        val shape = RoundedCornerShape(22.dp)
        Column(
            modifier = Modifier
                .width(panelWidth)
                .heightIn(max = maxPanelHeight)
                .graphicsLayer {
                    alpha = reveal
                    // At reveal 0 the card is shifted by the full token offset; at reveal 1 the
                    // shift is zero.
                    translationX = (1f - reveal) * MojiTokens.panelRevealOffset.toPx()
                    // Grows from 98% to full size: reveal 0.5 gives 0.99.
                    val scale = 0.98f + (0.02f * reveal)
                    scaleX = scale
                    scaleY = scale
                    // Scales from the top-right corner, so the card appears to unfold from that
                    // corner.
                    transformOrigin = TransformOrigin(1f, 0f)
                }
                .shadow(18.dp, shape)
                .clip(shape)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            MaterialTheme.colorScheme.surface.copy(alpha = 0.985f),
                            MaterialTheme.colorScheme.surface.copy(alpha = 0.950f)
                        )
                    )
                )
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.72f), shape)
                .padding(bottom = 8.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 9.dp, end = 8.dp, bottom = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "高亮与批注",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // The badge counts every record passed in, not only those visible in the scrolled
                // list.
                Text(
                    text = annotations.size.toString(),
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
                IconButton(onClick = onDismiss, modifier = Modifier.size(36.dp)) {
                    Icon(imageVector = MojiIcons.Close, contentDescription = "关闭")
                }
            }

            // 56dp of the panel's maximum height is left for the header row, so header and list
            // together stay within maxPanelHeight.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxPanelHeight - 56.dp),
                contentPadding = PaddingValues(
                    horizontal = 10.dp,
                    vertical = 4.dp
                ),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // Keying by id keeps each row's state tied to its record when items are deleted or
                // reordered. LazyColumn requires these ids to be unique within the list.
                items(annotations, key = { it.id }) { annotation ->
                    Surface(
                        modifier = Modifier,
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f),
                        border = BorderStroke(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.62f)
                        ),
                        onClick = { onAnnotationClick(annotation) }
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 11.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(9.dp)
                        ) {
                            // A thin vertical strip in the annotation's colour. The value "none"
                            // falls back to the theme's primary colour instead of going through
                            // the parser.
                            Box(
                                modifier = Modifier
                                    .width(3.dp)
                                    .heightIn(min = 32.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (annotation.color != "none") {
                                            annotationDisplayColor(annotation.color)
                                        } else {
                                            MaterialTheme.colorScheme.primary
                                        }
                                    )
                            )
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(3.dp)
                            ) {
                                // Surrounding whitespace is trimmed before the quote is wrapped in
                                // quotation marks, and long quotes are cut to two lines with an
                                // ellipsis.
                                Text(
                                    text = "“${annotation.quote.trim()}”",
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // The note row is omitted when the note is null, empty or only
                                // whitespace; a note of "  " shows nothing.
                                annotation.note?.trim()?.takeIf(String::isNotBlank)?.let { note ->
                                    Text(
                                        text = note,
                                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                            // The trailing delete button is present only when editable is true;
                            // otherwise the row is just text and the colour strip.
                            if (editable) {
                                IconButton(
                                    onClick = { onDelete(annotation) },
                                    modifier = Modifier.size(32.dp)
                                ) {
                                    Icon(
                                        imageVector = Icons.Rounded.DeleteOutline,
                                        contentDescription = "删除",
                                        tint = MaterialTheme.colorScheme.error,
                                        modifier = Modifier.size(16.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * android.graphics.Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
 * IllegalArgumentException for anything it cannot parse. runCatching turns that failure into the
 * fixed fallback, so an unparseable stored value still renders a strip rather than crashing the
 * list.
 */
internal fun annotationDisplayColor(value: String): Color {
    return runCatching { Color(android.graphics.Color.parseColor(value)) }.getOrElse { Color(0xFFF5E6A8) }
}
