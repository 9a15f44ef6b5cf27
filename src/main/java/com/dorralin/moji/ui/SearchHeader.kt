/*
 * Draws a collapsible search top bar in Compose: a title pill on the left, optional trailing
 * content, and a round search button on the right that widens into a single-line text field with
 * filter and close buttons. SearchHeader holds the focus requester, the two menu flags, the reveal
 * flag and the window bounds of the title and search islands, and passes them all to
 * SearchHeaderContent. That function draws the bar, writes the bounds on every layout pass, and
 * reads them back to place a filter popup under the search field and a title menu popup under the
 * title. Effects in SearchHeader react to expanded, selectionMode and the title-menu flag:
 * expanding focuses the field and shows the keyboard after a short delay, while collapsing or
 * entering selection mode closes menus and hides the keyboard. DrawerSectionMenuList lays out the
 * title menu's entries and hands each one the callback that closes the menu.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.delay
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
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
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlin.comparisons.minOf

/**
 * Draws the bar itself from state it receives but does not own, so every menu toggle here writes
 * into SearchHeader's MutableStates. In selection mode the search island and filter popup are not
 * composed at all, and the title pill loses its click and arrow. The title menu block does not
 * check selectionMode itself; it relies on SearchHeader's effect clearing titleMenuExpanded when
 * selection mode starts.
 */
@Composable
private fun SearchHeaderContent(
    dense: Boolean,
    expanded: Boolean,
    selectionMode: Boolean,
    onExpand: () -> Unit,
    filterContent: (@Composable (() -> Unit, Boolean) -> Unit)?,
    localDensity: Density,
    titleMenuContent: (@Composable (() -> Unit) -> Unit)?,
    trailing: (@Composable () -> Unit)?,
    onTitleClick: (() -> Unit)?,
    titleBarBounds: MutableState<Rect>,
    filterMenuExpanded: MutableState<Boolean>,
    titleMenuExpanded: MutableState<Boolean>,
    selectedCount: Int,
    title: String,
    activeFilterCount: Int,
    searchBarBounds: MutableState<Rect>,
    focus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    onSubmit: (() -> Unit)?,
    query: String,
    onQuery: (String) -> Unit,
    onClose: () -> Unit,
    placeholder: String,
    focusManager: FocusManager,
    titleMenuRevealed: MutableState<Boolean>,
) {
    // Dense (two-pane) headers use the smaller sizes throughout: 36/34/17dp instead of 44/38/18dp,
    // plus a centred, full-width title. The menu flags and anchor bounds come from SearchHeader, so
    // they outlive this content's own state.
    val density = localDensity
    val focusRequester = focus
    // maxWidth here is the width left after SectionHorizontalPadding, and both popups size
    // themselves from it as well as the expanded search island.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SectionHorizontalPadding)
    ) {
        // Used three ways: the collapsed island's width, the island's height in both states, and
        // half of it as the corner radius. For 44dp that is a 22dp radius, so the collapsed island
        // is a circle and the expanded one a pill of the same height.
        val collapsedWidth = if (dense) 36.dp else 44.dp
        val expandedWidth = maxWidth
        // Width goes from collapsedWidth to the full maxWidth over 280ms; because the island is
        // aligned CenterEnd, it grows leftward over the title row.
        val animatedWidth by animateDpAsState(
            targetValue = if (expanded) expandedWidth else collapsedWidth,
            animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing),
            label = "top-bar-search-width"
        )
        // The title row fades out in 150ms, about half the width animation, so it is gone before
        // the island has finished covering it. It stays composed and laid out, which keeps
        // titleBarBounds current.
        val collapsedAlpha by animateFloatAsState(
            targetValue = if (expanded) 0f else 1f,
            animationSpec = tween(durationMillis = 150),
            label = "top-bar-collapsed-alpha"
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(SectionTopBarHeight)
                .alpha(collapsedAlpha),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Weight 1 gives the title area whatever is left after the trailing content and the
            // reserved search slot.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The pill's window bounds are recorded on every layout so the title popup can
                // open right below it and start at its width.
                MojiTopBarIsland(
                    modifier = Modifier
                        .height(if (dense) 34.dp else 38.dp)
                        .onGloballyPositioned { titleBarBounds.value = it.boundsInWindow() },
                    contentDescription = if (!selectionMode && (onTitleClick != null || titleMenuContent != null)) "选择当前视图" else null,
                    onClick = if (!selectionMode && titleMenuContent != null) {
                        {
                            // Closing the filter menu first keeps at most one of the two popups
                            // open at a time; the filter button does the same in reverse.
                            filterMenuExpanded.value = false
                            titleMenuExpanded.value = !titleMenuExpanded.value
                        }
                    } else if (!selectionMode) {
                        onTitleClick
                    } else {
                        null
                    }
                ) {
                    val titleContent: @Composable () -> Unit = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = if (dense) {
                                Modifier.fillMaxWidth()
                            } else {
                                Modifier
                            }.padding(horizontal = 14.dp)
                        ) {
                            // Dense mode centres the title across the full pill width and, in
                            // selection mode, keeps the title with the selected count appended.
                            // Non-dense mode sizes to its text and shows only the count in
                            // selection mode.
                            if (dense) {
                                Text(
                                    if (selectionMode) "$title / 已选 $selectedCount 项" else title,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.labelLarge,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            } else {
                                Text(
                                    if (selectionMode) "已选 $selectedCount 项" else title,
                                    style = if (selectionMode) MaterialTheme.typography.bodyMedium else TopBarTitleStyle(),
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // The active filter count appears beside the title only outside
                            // selection mode; zero hides it.
                            if (activeFilterCount > 0 && !selectionMode) {
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    activeFilterCount.toString(),
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            if (!selectionMode && (onTitleClick != null || titleMenuContent != null)) {
                                Icon(
                                    imageVector = Icons.Rounded.KeyboardArrowDown,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.78f),
                                    modifier = Modifier.size(if (dense) 17.dp else 18.dp)
                                )
                            }
                        }
                    }
                    titleContent()
                }
            }
            if (trailing != null) {
                trailing()
                Spacer(Modifier.width(4.dp))
            }
            // Keeps a slot as wide as the collapsed search button at the row's end, so the title
            // and trailing content never sit under the overlapping circle.
            Spacer(Modifier.width(collapsedWidth))
        }
        if (!selectionMode) {
            // Drawn after the Row inside the Box, so it lies on top of the title row; when
            // expanded it covers the whole width.
            MojiTopBarIsland(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(animatedWidth)
                    .height(collapsedWidth)
                    .onGloballyPositioned { searchBarBounds.value = it.boundsInWindow() },
                shape = RoundedCornerShape(collapsedWidth / 2),
                contentDescription = if (expanded) null else "搜索",
                onClick = if (expanded) null else onExpand
            ) {
            val inputContainer: @Composable () -> Unit = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(start = 6.dp, end = 6.dp)
                ) {
                    val fieldColor = MaterialTheme.colorScheme.onSurface
                    // The focusRequester attached here is the one SearchHeader's expand effect
                    // calls requestFocus on.
                    BasicTextField(
                        value = query,
                        onValueChange = onQuery,
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester),
                        singleLine = true,
                        textStyle = TextStyle(
                            fontFamily = lxgwWenKaiFontFamily,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            color = fieldColor
                        ),
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(
                            onSearch = { onSubmit?.invoke(); focusManager.clearFocus(); keyboard?.hide() }
                        ),
                        decorationBox = { inner ->
                            Box(
                                modifier = Modifier.fillMaxWidth(),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                // The placeholder is drawn under inner() in the same Box and only
                                // while the query is empty, at half the field colour's alpha.
                                if (query.isEmpty()) {
                                    Text(
                                        placeholder,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        color = fieldColor.copy(alpha = 0.50f),
                                        fontSize = 14.sp,
                                        fontFamily = lxgwWenKaiFontFamily
                                    )
                                }
                                inner()
                            }
                        }
                    )
                    // With no filterContent there is no filter button, and the filter popup below
                    // is never shown.
                    if (filterContent != null) {
                        TipTapBottomBarIslandButton(
                            selected = filterMenuExpanded.value || activeFilterCount > 0,
                            enabled = true,
                            tint = MaterialTheme.colorScheme.onSurface,
                            onClick = {
                                titleMenuExpanded.value = false
                                filterMenuExpanded.value = !filterMenuExpanded.value
                            }
                        ) {
                            Icon(Icons.Rounded.Tune, contentDescription = "筛选")
                        }
                    }
                    TipTapBottomBarIslandButton(
                        selected = false,
                        enabled = true,
                        tint = MaterialTheme.colorScheme.onSurface,
                        onClick = { query.takeIf { it.isNotEmpty() }?.let { onQuery("") } ?: onClose() }
                    ) {
                        Icon(Icons.Rounded.Close, contentDescription = "关闭")
                    }
                }
            }
            inputContainer()
            }
        }
        // Popup height is recomputed on every recomposition, so it follows the keyboard as it
        // opens or closes.
        if (!selectionMode && filterMenuExpanded.value && filterContent != null) {
            val gapPx = with(density) { 8.dp.roundToPx() }
            val endMarginPx = with(density) { 12.dp.roundToPx() }
            val anchorBounds = searchBarBounds.value
            // Keyboard height in pixels from the IME inset; zero when the keyboard is hidden,
            // which is what imeVisible tests.
            val imeBottomPx = WindowInsets.ime.getBottom(density)
            val imeVisible = imeBottomPx > 0
            val fullScreenHeightPx = with(density) { LocalConfiguration.current.screenHeightDp.dp.roundToPx() }
            // Room left below the anchor and above the keyboard, kept within 220..480dp.
            val maxPopHeightPx = (fullScreenHeightPx - imeBottomPx - (anchorBounds.bottom.takeIf { it != Rect.Zero.bottom } ?: 0f) - gapPx - endMarginPx)
                .coerceAtLeast(with(density) { 220.dp.toPx() })
                .coerceAtMost(with(density) { 480.dp.toPx() })
            val maxPopHeight = with(density) { maxPopHeightPx.toDp() }
            // Keyed on the anchor bounds and pixel sizes so that a moved search island yields a
            // new provider and the popup is re-placed.
            val filterPositionProvider = remember(anchorBounds, gapPx, endMarginPx) {
                object : PopupPositionProvider {
                    override fun calculatePosition(
                        parentBounds: IntRect,
                        windowSize: IntSize,
                        layoutDirection: LayoutDirection,
                        popupContentSize: IntSize
                    ): IntOffset {
                        // Right-aligns the popup with a 12dp gap to the window edge, clamped at 0
                        // for popups wider than the window. Example: window 1080px, popup 1000px,
                        // margin 36px at density 3 gives x = 44.
                        val x = (windowSize.width - popupContentSize.width - endMarginPx).coerceAtLeast(0)
                        // Vertically the popup starts 8dp below the search island's bottom edge in
                        // window coordinates.
                        return IntOffset(x, anchorBounds.bottom.roundToInt() + gapPx)
                    }
                }
            }
            Popup(
                popupPositionProvider = filterPositionProvider,
                onDismissRequest = { filterMenuExpanded.value = false },
                properties = PopupProperties(focusable = true, clippingEnabled = false)
            ) {
                Box(
                    modifier = Modifier
                        .width(maxWidth - 24.dp)
                        .heightIn(max = maxPopHeight)
                        .padding(bottom = if (imeVisible) 8.dp else 0.dp)
                        .shadow(elevation = if (imeVisible) 6.dp else 12.dp, shape = RoundedCornerShape(24.dp), clip = false)
                        .clip(RoundedCornerShape(24.dp))
                        .background(
                            MaterialTheme.colorScheme.surfaceColorAtElevation(12.dp)
                                .copy(alpha = 0.72f)
                        )
                        .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.18f), RoundedCornerShape(24.dp))
                        .padding(6.dp)
                        .verticalScroll(rememberScrollState())
                        .animateContentSize(animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow))
                ) {
                    // The content gets a dismiss callback that closes this popup and, through the
                    // second argument, whether the keyboard is showing.
                    filterContent.invoke({ filterMenuExpanded.value = false }, imeVisible)
                }
            }
        }
        if (titleMenuExpanded.value && titleMenuContent != null) {
            val gapPx = with(density) { 8.dp.roundToPx() }
            val endMarginPx = with(density) { 12.dp.roundToPx() }
            val anchorBounds = titleBarBounds.value
            val imeBottomPx = WindowInsets.ime.getBottom(density)
            // Same height budget as the filter popup but with a 500dp upper bound instead of
            // 480dp.
            val fullScreenHeightPx = with(density) { LocalConfiguration.current.screenHeightDp.dp.roundToPx() }
            // Room left below the anchor and above the keyboard, kept within 220..500dp.
            val maxPopHeightPx = (
                fullScreenHeightPx -
                    imeBottomPx -
                    (anchorBounds.bottom.takeIf { it != Rect.Zero.bottom } ?: 0f) -
                    gapPx -
                    endMarginPx
                )
                .coerceAtLeast(with(density) { 220.dp.toPx() })
                .coerceAtMost(with(density) { 500.dp.toPx() })
            val maxPopHeight = with(density) { maxPopHeightPx.toDp() }
            // Width the panel grows to once revealed: the content width, but never above 404dp.
            val expandedPanelWidth = minOf(maxWidth, 404.dp)
            // Width the panel starts at: the title pill's width, or 128dp before the pill has been
            // laid out, clamped to 112dp..expandedPanelWidth. Example: a 300px pill at density 2
            // gives 150dp, inside the range.
            val collapsedPanelWidth = (if (anchorBounds == Rect.Zero) 128.dp else with(density) { anchorBounds.width.toDp() })
                .coerceIn(112.dp, expandedPanelWidth)
            // These animations are created when the block enters composition with
            // titleMenuRevealed still false, so each opening starts at the pill's width and fully
            // transparent, then grows and fades in once the reveal flag turns true.
            val panelWidth by animateDpAsState(
                targetValue = if (titleMenuRevealed.value) expandedPanelWidth else collapsedPanelWidth,
                animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing),
                label = "top-bar-title-panel-width"
            )
            val panelAlpha by animateFloatAsState(
                targetValue = if (titleMenuRevealed.value) 1f else 0f,
                animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing),
                label = "top-bar-title-panel-alpha"
            )
            val titlePositionProvider = remember(anchorBounds, gapPx, endMarginPx) {
                object : PopupPositionProvider {
                    override fun calculatePosition(
                        parentBounds: IntRect,
                        windowSize: IntSize,
                        layoutDirection: LayoutDirection,
                        popupContentSize: IntSize
                    ): IntOffset {
                        // Left-aligns the panel with the pill but shifts it left if it would pass
                        // the 12dp end margin. Example: window 1080px, panel 808px, margin 36px
                        // gives maxX 236, so a pill at x 48 keeps 48 and one at x 300 moves to
                        // 236.
                        val maxX = windowSize.width - popupContentSize.width - endMarginPx
                        val x = anchorBounds.left.roundToInt().coerceAtMost(maxX).coerceAtLeast(0)
                        return IntOffset(x, anchorBounds.bottom.roundToInt() + gapPx)
                    }
                }
            }
            Popup(
                popupPositionProvider = titlePositionProvider,
                onDismissRequest = { titleMenuExpanded.value = false },
                properties = PopupProperties(focusable = true, clippingEnabled = false)
            ) {
                Box(
                    modifier = Modifier
                        .width(panelWidth)
                        .heightIn(max = maxPopHeight)
                        .alpha(panelAlpha)
                        .shadow(elevation = 10.dp, shape = RoundedCornerShape(24.dp), clip = false)
                        .clip(RoundedCornerShape(24.dp))
                        .background(
                            MaterialTheme.colorScheme.surfaceColorAtElevation(12.dp)
                                .copy(alpha = 0.70f)
                        )
                        .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.16f), RoundedCornerShape(24.dp))
                        .padding(6.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Picking an entry closes the title menu through the onSelect callback passed
                    // down to each entry.
                    DrawerSectionMenuList(
                        onSelect = { titleMenuExpanded.value = false },
                        content = titleMenuContent
                    )
                }
            }
        }
    }
}

/**
 * Public entry point: creates and remembers the state shared with SearchHeaderContent and runs the
 * effects that keep focus, keyboard and menus in step with expanded and selectionMode. The caller
 * owns query and expanded and changes them through onQuery, onExpand and onClose.
 */
@Composable
fun SearchHeader(
    title: String,
    query: String,
    placeholder: String,
    expanded: Boolean,
    dense: Boolean = false,
    containerColor: Color = MaterialTheme.colorScheme.background,
    onQuery: (String) -> Unit,
    onExpand: () -> Unit,
    onClose: () -> Unit,
    onSubmit: (() -> Unit)? = null,
    filterContent: (@Composable (dismiss: () -> Unit, showApplyAction: Boolean) -> Unit)? = null,
    activeFilterCount: Int = 0,
    onTitleClick: (() -> Unit)? = null,
    titleMenuContent: (@Composable (dismiss: () -> Unit) -> Unit)? = null,
    selectionMode: Boolean = false,
    selectedCount: Int = 0,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Created once and shared with the text field, so the expand effect can focus the field from
    // here.
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val localDensity = LocalDensity.current
    // Menu flags and bounds live here rather than in SearchHeaderContent, and start closed and at
    // Rect.Zero until the first layout writes real bounds.
    val filterMenuExpanded = remember { mutableStateOf(false) }
    val titleMenuExpanded = remember { mutableStateOf(false) }
    val titleMenuRevealed = remember { mutableStateOf(false) }
    val searchBarBounds = remember { mutableStateOf(Rect.Zero) }
    val titleBarBounds = remember { mutableStateOf(Rect.Zero) }

    // Restarts whenever expanded changes; a quick collapse within the 140ms delay cancels the
    // pending focus request and keyboard show.
    LaunchedEffect(expanded) {
        if (expanded) {
            titleMenuExpanded.value = false
            // Waits about half of the 280ms width animation before focusing, so the keyboard
            // appears while the field is already opening.
            delay(140)
            focus.requestFocus()
            keyboard?.show()
        } else {
            // Collapsing closes only the filter menu; the title menu was already closed when
            // expanding began.
            filterMenuExpanded.value = false
            keyboard?.hide()
        }
    }

    // Entering selection mode closes both popups and the keyboard; leaving it changes nothing
    // here.
    LaunchedEffect(selectionMode) {
        if (selectionMode) {
            filterMenuExpanded.value = false
            titleMenuExpanded.value = false
            keyboard?.hide()
        }
    }

    // Reveal the expanded title menu a frame after it opens.
    LaunchedEffect(titleMenuExpanded.value) {
        if (titleMenuExpanded.value) {
            titleMenuRevealed.value = false
            delay(16)
            titleMenuRevealed.value = true
        } else {
            titleMenuRevealed.value = false
        }
    }

    MojiGlassTopBar(
        containerColor = containerColor,
    ) {
        // Fills the width below the status bar at the fixed bar height, with 12dp side padding
        // when dense and 16dp otherwise.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(SectionTopBarHeight)
                .padding(horizontal = if (dense) 12.dp else 16.dp),
        ) {
            SearchHeaderContent(
                dense = dense, expanded = expanded, selectionMode = selectionMode,
                onExpand = onExpand, filterContent = filterContent, localDensity = localDensity,
                titleMenuContent = titleMenuContent, trailing = trailing, onTitleClick = onTitleClick,
                titleBarBounds = titleBarBounds, filterMenuExpanded = filterMenuExpanded,
                titleMenuExpanded = titleMenuExpanded, selectedCount = selectedCount, title = title,
                activeFilterCount = activeFilterCount, searchBarBounds = searchBarBounds,
                focus = focus, keyboard = keyboard, onSubmit = onSubmit, query = query,
                onQuery = onQuery, onClose = onClose, placeholder = placeholder,
                focusManager = focusManager, titleMenuRevealed = titleMenuRevealed,
            )
        }
    }

}

/**
 * The title menu's list: each entry gets a callback that closes the menu after its choice.
 */
@Composable
internal fun DrawerSectionMenuList(
    onSelect: () -> Unit,
    content: @Composable (() -> Unit) -> Unit,
) {
    // Fills the panel's width so entries can stretch across the menu.
    Column(Modifier.fillMaxWidth()) {
        content(onSelect)
    }
}
