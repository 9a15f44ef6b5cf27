/*
 * Builds the section navigation: a floating bottom bar with a draggable, stretching pill
 * indicator, a bottom action bar, and a side rail. The shared `sections` list drives both the
 * bottom bar and the rail, and both draw their entries through `SectionNavigationButton`. In the
 * bottom bar, `LiquidSectionBar` keeps its own visual index. That index follows the caller's
 * `current` section except while a drag is in progress, and both taps and drags report choices
 * through `onSelect`. The pill reads live drag values while dragging and spring-animated values
 * otherwise. Shared state fields carry the release velocity, squash and direction from the gesture
 * handlers to the animations.
 */
package com.dorralin.moji.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.dorralin.moji.MainSection
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/**
 * The order of this list sets the button order in both bars and the slot index used for drag
 * hit-testing. The bottom bar divides its width evenly by the list size, so adding an entry
 * narrows every slot.
 */
val sections = listOf(
    SectionItem(MainSection.CLIPS, "\u526a\u85cf", BottomNavClipIcon),
    SectionItem(MainSection.NOTES, "\u7b14\u8bb0", BottomNavNoteIcon),
    SectionItem(MainSection.COLLECTIONS, "\u96c6\u76ee", BottomNavCollectionIcon),
    SectionItem(MainSection.QUICK_NOTES, "\u5c0f\u8bb0", BottomNavQuickNoteIcon),
    SectionItem(MainSection.PROFILE, "\u6211\u7684", BottomNavProfileIcon)
)

/**
 * Draws a backdrop that fades from transparent at the top to a mostly opaque surface, inset above
 * the system navigation bar. Inside it sits a 68dp rounded panel that hosts the liquid bar, which
 * receives `unreadCount` for the profile badge.
 */
@Composable
fun SectionBottomBar(current: MainSection, onSelect: (MainSection) -> Unit, unreadCount: Int = 0, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    val bottomBarShape = RoundedCornerShape(MojiTokens.radiusPanelLarge)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    0.00f to Color.Transparent,
                    0.28f to colors.surface.copy(alpha = 0.14f),
                    0.54f to colors.surface.copy(alpha = 0.62f),
                    1.00f to colors.surface.copy(alpha = 0.92f)
                )
            )
            .navigationBarsPadding()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp)
                .shadow(18.dp, bottomBarShape, clip = true)
                .background(
                    brush = Brush.verticalGradient(
                        listOf(colors.surface.copy(alpha = 0.985f), colors.surface.copy(alpha = 0.95f))
                    ),
                    shape = bottomBarShape
                )
                .border(1.dp, colors.outline.copy(alpha = 0.52f), bottomBarShape)
        ) {
            LiquidSectionBar(current, onSelect, unreadCount)
        }
    }
}

/** 底部操作栏；actions 为空时不绘制。 */
@Composable
fun SectionSelectionBar(actions: List<SectionActionItem>, modifier: Modifier = Modifier) {
    // The return happens before anything is emitted, so an empty list also drops the backdrop and
    // padding and takes no space.
    if (actions.isEmpty()) return

    val colors = MaterialTheme.colorScheme
    val barShape = RoundedCornerShape(MojiTokens.radiusPanelLarge)
    // Uses the same backdrop gradient, padding and 68dp panel as `SectionBottomBar`, so both bars
    // have the same dimensions.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    0.00f to Color.Transparent,
                    0.28f to colors.surface.copy(alpha = 0.14f),
                    0.54f to colors.surface.copy(alpha = 0.62f),
                    1.00f to colors.surface.copy(alpha = 0.92f)
                )
            )
            .navigationBarsPadding()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp)
                .shadow(18.dp, barShape, clip = true)
                .background(
                    brush = Brush.verticalGradient(
                        listOf(colors.surface.copy(alpha = 0.985f), colors.surface.copy(alpha = 0.95f))
                    ),
                    shape = barShape
                )
                .border(1.dp, colors.outline.copy(alpha = 0.52f), barShape)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Every action gets `weight(1f)`, so the slots split the row evenly. For example,
                // three actions each take a third of the width left after the 4dp side padding.
                actions.forEach { action ->
                    val tint = when (action.tone) {
                        SectionActionTone.PRIMARY -> colors.primary
                        SectionActionTone.DANGER -> colors.error
                        SectionActionTone.NEUTRAL -> colors.onSurfaceVariant
                    }
                    // The clip comes before `clickable`, so the ripple stays inside the 16dp
                    // rounded shape. The padding after `clickable` lies inside the touch area.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(vertical = 5.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable(onClick = action.onClick)
                            .padding(horizontal = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Icon(
                            imageVector = action.icon,
                            contentDescription = action.label,
                            modifier = Modifier.size(21.dp),
                            tint = tint
                        )
                        Spacer(modifier = Modifier.height(3.dp))
                        // `maxLines = 1` keeps long labels from growing the slot taller than the
                        // fixed 68dp panel.
                        Text(
                            text = action.label,
                            color = tint,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Holds all indicator state for the bottom bar. `visualIndex` decides which button looks selected,
 * while `indicatorX` and `indicatorSquash` animate the pill between drags.
 */
@Composable
private fun LiquidSectionBar(current: MainSection, onSelect: (MainSection) -> Unit, unreadCount: Int) {
    val haptics = LocalHapticFeedback.current
    // The gesture block restarts only when the widths change, so its callbacks read `onSelect`
    // through this holder to always call the latest lambda.
    val currentOnSelect = rememberUpdatedState(onSelect)
    // Holds the pill's centre x in pixels. The starting value of 0 is treated by the pill as "not
    // placed", so nothing is drawn until the first positioning.
    val indicatorX = remember { Animatable(0f) }
    val indicatorSquash = remember { Animatable(1f) }
    // If `current` is not in the list, `indexOfFirst` gives -1, and `coerceAtLeast(0)` turns that
    // into the first slot.
    val visualIndex = remember { mutableIntStateOf(sections.indexOfFirst { it.section == current }.coerceAtLeast(0)) }
    var barWidth by remember { mutableFloatStateOf(0f) }
    var dragging by remember { mutableStateOf(false) }
    var dragX by remember { mutableFloatStateOf(0f) }
    var dragSquash by remember { mutableFloatStateOf(1f) }
    var dragDirection by remember { mutableFloatStateOf(1f) }
    var dragDistance by remember { mutableFloatStateOf(0f) }
    // `releaseVelocity`, `releaseSquash`, `releaseDirection` and `releaseSquashVelocity` are
    // written when a drag ends or is cancelled. The effects below read them to continue the
    // motion.
    var releaseVelocity by remember { mutableFloatStateOf(0f) }
    var releaseSquash by remember { mutableFloatStateOf(1f) }
    var releaseDirection by remember { mutableFloatStateOf(1f) }
    var releaseSquashVelocity by remember { mutableFloatStateOf(0f) }
    // Makes the first placement a snap rather than an animation from x = 0.
    var initialPositioned by remember { mutableStateOf(false) }
    // Stays 0 until `onSizeChanged` reports a width. For example, a 1000px bar gives 200px slots.
    val itemWidth = if (barWidth > 0f) barWidth / sections.size else 0f

    // Clamps the index so an out-of-range value still selects an end slot. It notifies only when
    // `notify` is true, through the updated-state holder.
    fun selectSection(index: Int, notify: Boolean) {
        val next = index.coerceIn(0, sections.lastIndex)
        visualIndex.intValue = next
        if (notify) currentOnSelect.value(sections[next].section)
    }

    // While a drag is running, the drag owns `visualIndex`, so an external change to `current` is
    // ignored. This effect runs again only when `current` changes.
    LaunchedEffect(current) {
        if (!dragging) visualIndex.intValue = sections.indexOfFirst { it.section == current }.coerceAtLeast(0)
    }

    // Keyed on `dragging`, so a finished drag restarts this effect and moves the pill to its slot.
    // With index 2 and 200px slots, `targetX` is (2 + 0.5) × 200 = 500.
    LaunchedEffect(visualIndex.intValue, itemWidth, dragging) {
        if (dragging || itemWidth <= 0f) return@LaunchedEffect
        val targetX = (visualIndex.intValue + 0.5f) * itemWidth
        // The release velocity is read once and reset to 0, so later moves, such as taps, start
        // from rest.
        val inheritedVelocity = releaseVelocity
        releaseVelocity = 0f
        if (initialPositioned) {
            // When a key changes, the restarted effect cancels the running `animateTo` and starts
            // a new spring from the current value.
            indicatorX.animateTo(targetX, spring(dampingRatio = 0.58f, stiffness = 400f), inheritedVelocity)
        } else {
            indicatorX.snapTo(targetX)
            initialPositioned = true
        }
    }

    // After a drag, the squash snaps to the released value (never below 1) and then springs back
    // to 1. A release at 3200 px/s gives an initial squash velocity of -1.0 per second, which
    // speeds the shrink.
    LaunchedEffect(dragging, releaseSquash) {
        if (dragging) return@LaunchedEffect
        indicatorSquash.snapTo(releaseSquash.coerceAtLeast(1f))
        indicatorSquash.animateTo(1f, spring(dampingRatio = 0.48f, stiffness = 400f), initialVelocity = -abs(releaseSquashVelocity) / 3200f)
    }

    val barModifier = Modifier
        .fillMaxSize()
        .onSizeChanged { barWidth = it.width.toFloat() }
        .pointerInput(itemWidth, barWidth) {
            if (itemWidth <= 0f) return@pointerInput
            var velocityPerSecond = 0f
            var lastUptime = 0L
            var lastX = 0f
            // On start, `dragX` is seeded from the animated pill, or from the slot centre before
            // the first placement, and the direction is reset to 0. On end, the velocity is
            // clamped to ±4200 px/s and the slot is picked by `floor(dragX / itemWidth)`. On
            // cancel, the velocity is set to 0, so the pill springs back without momentum and the
            // selection stays as it was during the drag.
            detectHorizontalDragGestures(
                onDragStart = {
                    dragX = if (initialPositioned) indicatorX.value else (visualIndex.intValue + 0.5f) * itemWidth
                    lastX = dragX
                    velocityPerSecond = 0f
                    dragSquash = 1f
                    dragDirection = 0f
                    dragDistance = 0f
                    lastUptime = 0L
                    dragging = true
                },
                onDragEnd = {
                    releaseVelocity = velocityPerSecond.coerceIn(-4200f, 4200f)
                    releaseSquashVelocity = releaseVelocity
                    releaseSquash = dragSquash
                    releaseDirection = dragDirection
                    val releaseIndex = (dragX / itemWidth).toInt().coerceIn(0, sections.lastIndex)
                    if (releaseIndex != visualIndex.intValue) selectSection(releaseIndex, notify = true)
                    dragging = false
                },
                onDragCancel = {
                    releaseVelocity = 0f
                    releaseSquashVelocity = 0f
                    releaseSquash = dragSquash
                    releaseDirection = dragDirection
                    dragging = false
                },
                onHorizontalDrag = { change, dragAmount ->
                    change.consume()
                    val timestamp = change.uptimeMillis
                    if (lastUptime != 0L) {
                        // Converts the step to px/s, and `max(1L, …)` guards against a zero time
                        // gap. For example, 12px over 8ms gives 1500 px/s. The first event only
                        // records its timestamp.
                        val instantaneous = dragAmount / max(1L, timestamp - lastUptime) * 1000f
                        // Exponential smoothing. A prior 1000 px/s and an instant 1500 px/s give
                        // 1000 × 0.62 + 1500 × 0.38 = 1190.
                        velocityPerSecond = velocityPerSecond * 0.62f + instantaneous * 0.38f
                    }
                    lastUptime = timestamp
                    dragX = (dragX + dragAmount).coerceIn(itemWidth / 2f, barWidth - itemWidth / 2f)
                    val nextIndex = (dragX / itemWidth).toInt().coerceIn(0, sections.lastIndex)
                    val sampleDirection = when {
                        // Takes the step's sign when the step is over 0.35px. The smoothed
                        // direction starts at 0 and glides toward ±1, which lets the pill blend
                        // smoothly between left and right shapes.
                        abs(dragAmount) > 0.35f -> sign(dragAmount)
                        // `lastX` is set only in `onDragStart`, so this fallback compares the
                        // position with the drag's starting point.
                        abs(dragX - lastX) > 1.5f -> sign(dragX - lastX)
                        else -> dragDirection
                    }
                    dragDirection = dragDirection * 0.55f + sampleDirection * 0.45f
                    dragDistance += abs(dragAmount)
                    val distanceBoost = min(dragDistance / itemWidth * 1.05f, 0.76f)
                    val velocityBoost = min(abs(velocityPerSecond) / 12500f, 0.15f)
                    val targetSquash = min(1f + distanceBoost + velocityBoost, 1.92f)
                    dragSquash = dragSquash * 0.54f + targetSquash * 0.46f
                    if (nextIndex != visualIndex.intValue) {
                        // Crossing into a new slot notifies the caller at once and gives a haptic
                        // tick, so the selection changes during the drag. `dragX` was clamped
                        // above to lie between the first and last slot centres. For the squash:
                        // with 200px slots, 100px travelled and 1250 px/s, the target is 1 + 0.525
                        // + 0.1 = 1.625, and smoothing from 1 gives 1.2875. The target can reach
                        // at most 1.91.
                        selectSection(nextIndex, notify = true)
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                }
            )
        }

    // The pill is drawn first, so the buttons sit on top of it.
    Box(modifier = barModifier) {
        LiquidNavigationPill(
            position = if (dragging) dragX else indicatorX.value,
            stretch = if (dragging) dragSquash else indicatorSquash.value,
            direction = if (dragging) dragDirection else releaseDirection,
            itemWidth = itemWidth,
            modifier = Modifier.fillMaxSize()
        )
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            // Selection is shown from `visualIndex`, not from `current`, so buttons light up as
            // the drag crosses them.
            sections.forEachIndexed { index, item ->
                SectionNavigationButton(
                    item = item,
                    selected = visualIndex.intValue == index,
                    rail = false,
                    modifier = Modifier.weight(1f),
                    badge = item.section == MainSection.PROFILE && unreadCount > 0,
                    onClick = { selectSection(index, notify = true) }
                )
            }
        }
    }
}

/**
 * Draws a capsule centred at `position`, `itemWidth` − 6dp wide and bar height − 8dp tall. A
 * `stretch` above 1 lengthens the side behind the motion, narrows that end and slightly widens the
 * leading end.
 */
@Composable
private fun LiquidNavigationPill(position: Float, stretch: Float, direction: Float, itemWidth: Float, modifier: Modifier = Modifier) {
    val fillColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.80f)
    val outlineColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)

    Canvas(modifier = modifier) {
        // A position of 0 or less means the bar has not been placed yet, so nothing is drawn.
        if (itemWidth <= 0f || position <= 0f) return@Canvas
        val baseWidth = (itemWidth - 6.dp.toPx()).coerceAtLeast(0f)
        if (baseWidth <= 0f) return@Canvas

        // stretch 直接来自拖拽位移和速度，再用弹簧回到 1.0，从而产生原生液体胶囊的拉伸与回弹。
        val squash = (stretch - 1f).coerceAtLeast(0f)
        // For example, `baseWidth` 194 with `stretch` 1.5 gives `squash` 0.5 and an extra length
        // of 97px.
        val elongation = baseWidth * squash
        val baseHeight = (size.height - 8.dp.toPx()).coerceAtLeast(0f)
        val centerY = size.height / 2f
        val outerRadius = baseHeight / 2f
        if (outerRadius <= 0f) return@Canvas

        val dir = direction.coerceIn(-1f, 1f)
        // Maps `dir` from -1..1 to 0..1. A `dir` of 1 (moving right) puts all the elongation on
        // the left end, a `dir` of -1 puts it on the right end, and 0 splits it evenly.
        val fromRight = (dir + 1f) / 2f
        val toRight = 1f - fromRight
        // The capsule thins as it stretches, bottoming out at 0.87 of its height once `squash`
        // reaches about 0.81.
        val thicknessScale = (1f - min(squash * 0.16f, 0.13f))
        val baseRadius = outerRadius * thicknessScale
        // At `squash` 0.5, the pinch is 0.15 and the bulge 0.03. Moving right, this makes the left
        // radius 0.85 and the right radius 1.03 of `baseRadius`.
        val trailingPinch = min(squash * 0.30f, 0.28f)
        val leadingBulge = min(squash * 0.06f, 0.045f)

        // 尾部越挤压越细，头部只轻微外扩；方向由拖拽/回弹方向连续插值，不发生左右人格切换。
        val leftRadius = baseRadius * (1f - trailingPinch * fromRight + leadingBulge * toRight)
        val rightRadius = baseRadius * (1f - trailingPinch * toRight + leadingBulge * fromRight)
        // The cap arcs are drawn inside [`leftCenterX`, `rightCenterX`], so these values are the
        // outer edges. Unstretched, the total width equals `baseWidth`.
        val leftCenterX = position - baseWidth / 2f - elongation * fromRight
        val rightCenterX = position + baseWidth / 2f + elongation * toRight

        // 上沿由左端连到右端，右半圆收口后沿下沿返回，再由左半圆闭合。
        val pillPath = Path().apply {
            val startX = leftCenterX + leftRadius
            val leftTop = centerY - leftRadius
            moveTo(startX, leftTop)
            val span = rightCenterX - leftCenterX
            // The control points at 24% and 18% of the span curve the edge between ends of
            // different radii. When both radii are equal, all y values match and the edge is
            // straight.
            val leftControlX = leftCenterX + 0.24f * span
            val rightControlX = rightCenterX - span * 0.18f
            val rightTop = centerY - rightRadius
            cubicTo(leftControlX, leftTop, rightControlX, rightTop, rightCenterX - rightRadius, rightTop)
            val rightBottom = rightRadius + centerY
            // Sweeps 180° clockwise from the top (-90°) to the bottom of the right cap. With
            // `forceMoveTo` set to false, the arc joins the curve with a line.
            arcTo(
                Rect(rightCenterX - rightRadius * 2f, rightTop, rightCenterX, rightBottom),
                -90f,
                180f,
                false
            )
            val leftBottom = centerY + leftRadius
            // The bottom edge runs right to left, reusing the control x values in reverse order.
            cubicTo(rightControlX, rightBottom, leftControlX, leftBottom, startX, leftBottom)
            // Starts at the bottom (90°) and sweeps through the leftmost point back to the start
            // point.
            arcTo(
                Rect(leftCenterX, leftTop, leftRadius * 2f + leftCenterX, leftBottom),
                90f,
                180f,
                false
            )
            close()
        }

        // Once elongation passes 1px, a faint dot appears just beyond the trailing edge, on the
        // left when moving right.
        if (elongation > 1f) {
            drawCircle(
                color = fillColor.copy(alpha = 0.10f),
                radius = outerRadius * 0.14f,
                center = Offset(
                    x = if (dir >= 0f) leftCenterX - elongation * 0.08f else rightCenterX + elongation * 0.08f,
                    y = centerY
                )
            )
        }

        // The gradient is faintest at the trailing side and strongest near the leading side. It is
        // mirrored for negative direction and spans from edge to edge.
        val gradientColors = if (dir >= 0f) listOf(
            fillColor.copy(alpha = 0.46f),
            fillColor.copy(alpha = 0.72f),
            fillColor.copy(alpha = 0.86f),
            fillColor.copy(alpha = 0.78f)
        ) else listOf(
            fillColor.copy(alpha = 0.78f),
            fillColor.copy(alpha = 0.86f),
            fillColor.copy(alpha = 0.72f),
            fillColor.copy(alpha = 0.46f)
        )
        drawPath(
            path = pillPath,
            brush = Brush.horizontalGradient(gradientColors, startX = leftCenterX, endX = rightCenterX)
        )
        drawPath(path = pillPath, color = outlineColor, style = Stroke(width = 1.dp.toPx()))
    }
}

/**
 * Draws a vertical rail that highlights the caller's `current` section directly, with no pill or
 * drag. It is 60dp wide when compact and 65dp otherwise.
 */
@Composable
fun SectionRail(current: MainSection, compact: Boolean, onSelect: (MainSection) -> Unit, unreadCount: Int = 0) {
    NavigationRail(
        modifier = Modifier.width(if (compact) 60.dp else 65.dp),
        containerColor = MaterialTheme.colorScheme.background,
        header = { Spacer(modifier = Modifier.height(8.dp)) }
    ) {
        sections.forEach { item ->
            SectionNavigationButton(
                item = item,
                selected = current == item.section,
                rail = true,
                compact = compact,
                badge = item.section == MainSection.PROFILE && unreadCount > 0,
                onClick = { onSelect(item.section) }
            )
        }
    }
}

/**
 * Rail buttons show a tinted background and the default ripple. Bottom-bar buttons have no
 * indication, because the pill marks the selection. Heights are 50dp on a compact rail, 62dp on a
 * rail and 64dp in the bar.
 */
@Composable
private fun SectionNavigationButton(item: SectionItem, selected: Boolean, rail: Boolean, modifier: Modifier = Modifier, compact: Boolean = false, badge: Boolean = false, onClick: () -> Unit) {
    val selectedContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.72f)
    val iconSize = if (rail) 21.dp else 23.dp

    val shape = RoundedCornerShape(if (rail) MojiTokens.radiusMedium else MojiTokens.radiusLarge)

    // Fades the icon and label colour over 150ms when selection changes.
    val contentColor by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        label = "sectionNavTint",
        animationSpec = tween(150)
    )
    // A selected icon grows to 1.06× with a low-damping spring, so it overshoots slightly.
    val iconScale by animateFloatAsState(
        targetValue = if (selected) 1.06f else 1f,
        label = "sectionNavLift",
        animationSpec = spring(
            dampingRatio = 0.56f,
            stiffness = 1500f
        )
    )
    // Only the bottom-bar branch uses this source, to turn off the ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .then(if (rail) Modifier.fillMaxWidth() else Modifier)
            .height(if (rail) if (compact) 50.dp else 62.dp else 64.dp)
            .padding(horizontal = if (rail) 7.dp else 3.dp, vertical = 3.dp)
            .clip(shape)
            .background(if (rail && selected) selectedContainerColor else Color.Transparent, shape)
            .then(if (rail) Modifier.clickable(onClick = onClick) else Modifier.clickable(interactionSource = interactionSource, indication = null, onClick = onClick)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The box is 4dp larger than the icon, which leaves room for the 7dp badge in its top-end
        // corner.
        Box(modifier = Modifier.size(iconSize + 4.dp), contentAlignment = Alignment.Center) {
            Icon(item.icon, item.label, Modifier.size(iconSize).scale(iconScale), contentColor)

            if (badge) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 1.dp, y = 1.dp)
                        .size(7.dp)
                        .background(MaterialTheme.colorScheme.error, CircleShape)
                )
            }
        }
        // The label is hidden only on a compact rail.
        if (!rail || !compact) Text(item.label, color = contentColor, maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
}
