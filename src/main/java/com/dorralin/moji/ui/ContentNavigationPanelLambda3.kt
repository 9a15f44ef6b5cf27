/*
 * Draws one page of the content navigation pager, picking the page body from the page index and
 * the mode flags, with the branches tried in order. In quick-notes mode, page 0 shows quick-note
 * filters and page quickNoteTagPage shows tag toggles. Outside quick-notes mode, page 0 shows
 * content views. When collectionMode is set, pages 1 and 2 show the category and tag lists, and
 * every other page falls through to the sort list. Each branch caches its callbacks in the
 * composer's remembered slots, so the child pages receive stable lambdas. Selection callbacks call
 * onDismiss before they act on the view model. Create, edit and delete callbacks only write into
 * the MutableState holders passed in.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dorralin.moji.ContentAssignmentFilter
import com.dorralin.moji.MainSection
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentSort
import com.dorralin.moji.defaultContentKind

/**
 * The quickNotesNavigation value is nullable, but both quick-notes branches dereference it with
 * !!, so it must be non-null whenever quickNotesMode is true and page 0 or quickNoteTagPage is
 * shown. The category page writes true into createTarget and into the first NavigationEditTarget
 * argument, and the tag page writes false, so the dialogs can tell which list an action came from.
 */
internal class ContentNavigationPanelLambda3(
    private val quickNotesMode: Boolean,
    private val quickNotesNavigation: QuickNotesNavigationConfig?,
    private val onDismiss: () -> Unit,
    private val quickNoteTagPage: Int,
    private val state: MojiUiState,
    private val section: MainSection,
    private val viewModel: MojiViewModel,
    private val collectionMode: Boolean,
    private val selectedSort: ContentSort,
    private val sortOptions: List<ContentSort>,
    private val optionQuery: MutableState<String>,
    private val createTarget: MutableState<Boolean?>,
    private val createValue: MutableState<String>,
    private val editTarget: MutableState<NavigationEditTarget?>,
    private val editValue: MutableState<String>,
    private val deleteTarget: MutableState<NavigationEditTarget?>
) : Function4<PagerScope, Int, Composer, Int, Unit> {
    /**
     * Called once per composed page, with page as the pager index; changed is the caller's change
     * mask and is used only for the trace event here.
     */
    override fun invoke(
        pagerScope: PagerScope,
        page: Int,
        composer: Composer,
        changed: Int
    ) {
        // The trace section opened here is closed after the when block, so both checks must stay
        // paired around all branches.
        if (isTraceInProgress()) {
            traceEventStart(
                343133225,
                changed,
                -1,
                "com.dorralin.moji.ui.ContentNavigationPanel.<anonymous>.<anonymous>.<anonymous> (ContentNavigationPanel.kt:394)"
            )
        }

        when {
            // This branch comes first, so in quick-notes mode page 0 never reaches the plain page
            // 0 branch below.
            quickNotesMode && page == 0 -> {
                composer.startReplaceGroup(1609851940)
                // This throws NullPointerException if quick-notes mode is on without a navigation
                // config.
                val config = quickNotesNavigation!!
                composer.startReplaceGroup(1609855823)
                // The filter callback is rebuilt when onDismiss compares unequal or
                // quickNotesNavigation is a different instance; otherwise the remembered lambda is
                // reused and the child page sees the same reference.
                val selectFilterChanged =
                    composer.changed(onDismiss) or composer.changedInstance(quickNotesNavigation)
                var rememberedSelectFilter = composer.rememberedValue()
                // Composer.Empty marks a slot that has not been filled yet, which is the case on
                // the first composition of this group.
                if (selectFilterChanged || rememberedSelectFilter === Composer.Empty) {
                    rememberedSelectFilter = fun(filter: QuickNoteFilter) {
                        onDismiss()
                        quickNotesNavigation!!.onSelectFilter(filter)
                    }
                    composer.updateRememberedValue(rememberedSelectFilter)
                }
                // The remembered slot is untyped, so the value is cast back to the function type
                // stored just above.
                @Suppress("UNCHECKED_CAST")
                val onSelectFilter = rememberedSelectFilter as (QuickNoteFilter) -> Unit
                composer.endReplaceGroup()
                // A change mask of 0 leaves the callee to compare each of its parameters itself.
                NavigationQuickNotesViewPage(
                    config = config,
                    onSelectFilter = onSelectFilter,
                    composer,
                    0
                )
                composer.endReplaceGroup()
            }

            // If quickNoteTagPage were 0, the first branch would take that page. With
            // quickNoteTagPage = 1, page 1 lands here in quick-notes mode.
            quickNotesMode && page == quickNoteTagPage -> {
                composer.startReplaceGroup(1609863706)
                // The tag callbacks are passed through unchanged and are not wrapped with
                // onDismiss, so toggling or clearing tags leaves the panel open.
                NavigationQuickNoteTagPage(
                    tags = quickNotesNavigation!!.tags,
                    selectedTags = quickNotesNavigation.selectedTags,
                    onToggleTag = quickNotesNavigation.onToggleTag,
                    onClearTags = quickNotesNavigation.onClearTags,
                    composer,
                    0
                )
                composer.endReplaceGroup()
            }

            // This branch is reached for page 0 only when quickNotesMode is false.
            page == 0 -> {
                composer.startReplaceGroup(1609875819)
                composer.startReplaceGroup(1609880038)
                // This callback is keyed on onDismiss and viewModel, the only outside values it
                // calls.
                val openCollectionChanged =
                    composer.changed(onDismiss) or composer.changedInstance(viewModel)
                var rememberedOpenCollection = composer.rememberedValue()
                if (openCollectionChanged || rememberedOpenCollection === Composer.Empty) {
                    rememberedOpenCollection = fun(
                        typeName: String,
                        imagesOnly: Boolean,
                        videoType: Boolean
                    ) {
                        onDismiss()
                        viewModel.openCollection(typeName, imagesOnly, videoType)
                    }
                    composer.updateRememberedValue(rememberedOpenCollection)
                }
                @Suppress("UNCHECKED_CAST")
                val onOpenCategories = rememberedOpenCollection as (String, Boolean, Boolean) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1609887204)
                // The callback is also keyed on state, because it reads state.section when it runs
                // rather than when it is built.
                val filterChanged = composer.changed(onDismiss) or
                        composer.changedInstance(state) or
                        composer.changedInstance(viewModel)
                var rememberedFilter = composer.rememberedValue()
                if (filterChanged || rememberedFilter === Composer.Empty) {
                    rememberedFilter = fun(filter: ContentAssignmentFilter) {
                        onDismiss()
                        // When defaultContentKind returns null for the current section, no filter
                        // is set, but the panel has already been dismissed.
                        defaultContentKind(state.section)?.let { kind ->
                            viewModel.setContentAssignmentFilter(kind, filter)
                        }
                    }
                    composer.updateRememberedValue(rememberedFilter)
                }
                @Suppress("UNCHECKED_CAST")
                val onFilterChanged = rememberedFilter as (ContentAssignmentFilter) -> Unit
                composer.endReplaceGroup()
                NavigationViewPage(
                    state = state,
                    section = section,
                    onOpenCategories = onOpenCategories,
                    onFilterChanged = onFilterChanged,
                    composer,
                    0
                )
                composer.endReplaceGroup()
            }

            // The category list for collection mode; in quick-notes mode it is reached only when
            // page 1 is not quickNoteTagPage.
            collectionMode && page == 1 -> {
                composer.startReplaceGroup(1609899452)
                // Reading optionQuery.value here ties this page to the query state. Pages 1 and 2
                // share the same holder, so a query typed on one page is still there on the other.
                val query = optionQuery.value
                composer.startReplaceGroup(1609907788)
                var rememberedQueryChange = composer.rememberedValue()
                // There is no change check here; the lambda is built once per slot and keeps the
                // optionQuery instance it captured on that first composition.
                if (rememberedQueryChange === Composer.Empty) {
                    rememberedQueryChange = fun(value: String) {
                        optionQuery.value = value
                    }
                    composer.updateRememberedValue(rememberedQueryChange)
                }
                @Suppress("UNCHECKED_CAST")
                val onQueryChange = rememberedQueryChange as (String) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1609909712)
                var rememberedCreate = composer.rememberedValue()
                if (rememberedCreate === Composer.Empty) {
                    // This opens the create flow for a category, clearing any earlier input in
                    // createValue.
                    rememberedCreate = fun() {
                        createTarget.value = true
                        createValue.value = ""
                    }
                    composer.updateRememberedValue(rememberedCreate)
                }
                @Suppress("UNCHECKED_CAST")
                val onCreate = rememberedCreate as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1609914758)
                // Only onDismiss and viewModel are captured, so only they can force a rebuild.
                val selectChanged = composer.changed(onDismiss) or composer.changedInstance(viewModel)
                var rememberedSelect = composer.rememberedValue()
                if (selectChanged || rememberedSelect === Composer.Empty) {
                    rememberedSelect = fun(option: String) {
                        onDismiss()
                        // This uses the one-argument openCollection, unlike the three-argument
                        // call on the content-views page.
                        viewModel.openCollection(option)
                    }
                    composer.updateRememberedValue(rememberedSelect)
                }
                @Suppress("UNCHECKED_CAST")
                val onSelect = rememberedSelect as (String) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1609920446)
                var rememberedEdit = composer.rememberedValue()
                if (rememberedEdit === Composer.Empty) {
                    // Editing pre-fills editValue with the current option name, so the editor
                    // starts from the existing text.
                    rememberedEdit = fun(option: String) {
                        editTarget.value = NavigationEditTarget(true, option)
                        editValue.value = option
                    }
                    composer.updateRememberedValue(rememberedEdit)
                }
                @Suppress("UNCHECKED_CAST")
                val onEdit = rememberedEdit as (String) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1609926895)
                var rememberedDelete = composer.rememberedValue()
                if (rememberedDelete === Composer.Empty) {
                    // Delete records only the target; there is no value to pre-fill.
                    rememberedDelete = fun(option: String) {
                        deleteTarget.value = NavigationEditTarget(true, option)
                    }
                    composer.updateRememberedValue(rememberedDelete)
                }
                @Suppress("UNCHECKED_CAST")
                val onDelete = rememberedDelete as (String) -> Unit
                composer.endReplaceGroup()
                NavigationCategoryPage(
                    options = state.availableCategories,
                    counts = state.collectionCounts.categories,
                    activeOption = state.categoryFilter,
                    query = query,
                    onQueryChange = onQueryChange,
                    onCreate = onCreate,
                    onSelect = onSelect,
                    onEdit = onEdit,
                    onDelete = onDelete,
                    composer,
                    113467392
                )
                composer.endReplaceGroup()
            }

            // This mirrors the category branch for tags, with false in place of true in every
            // target it writes.
            collectionMode && page == 2 -> {
                composer.startReplaceGroup(1609934573)
                val query = optionQuery.value
                composer.startReplaceGroup(1609941804)
                var rememberedQueryChange = composer.rememberedValue()
                if (rememberedQueryChange === Composer.Empty) {
                    rememberedQueryChange = fun(value: String) {
                        optionQuery.value = value
                    }
                    composer.updateRememberedValue(rememberedQueryChange)
                }
                @Suppress("UNCHECKED_CAST")
                val onQueryChange = rememberedQueryChange as (String) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1609943729)
                var rememberedCreate = composer.rememberedValue()
                if (rememberedCreate === Composer.Empty) {
                    rememberedCreate = fun() {
                        createTarget.value = false
                        createValue.value = ""
                    }
                    composer.updateRememberedValue(rememberedCreate)
                }
                @Suppress("UNCHECKED_CAST")
                val onCreate = rememberedCreate as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1609949065)
                // The callback is keyed on state too, because it reads several state fields when
                // the user selects an option.
                val selectChanged = composer.changed(onDismiss) or
                        composer.changedInstance(viewModel) or
                        composer.changedInstance(state)
                var rememberedSelect = composer.rememberedValue()
                if (selectChanged || rememberedSelect === Composer.Empty) {
                    rememberedSelect = fun(option: String) {
                        onDismiss()
                        // Only the tag argument changes; query, category filter, starred flag and
                        // sort are carried over from state. For example, picking tag "x" while
                        // categoryFilter is "c" applies category "c" with tag "x".
                        viewModel.applyContentFilters(
                            state.query,
                            state.categoryFilter,
                            option,
                            state.starredOnly,
                            state.contentSort
                        )
                    }
                    composer.updateRememberedValue(rememberedSelect)
                }
                @Suppress("UNCHECKED_CAST")
                val onSelect = rememberedSelect as (String) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1609962768)
                var rememberedEdit = composer.rememberedValue()
                if (rememberedEdit === Composer.Empty) {
                    rememberedEdit = fun(option: String) {
                        editTarget.value = NavigationEditTarget(false, option)
                        editValue.value = option
                    }
                    composer.updateRememberedValue(rememberedEdit)
                }
                @Suppress("UNCHECKED_CAST")
                val onEdit = rememberedEdit as (String) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1609968774)
                var rememberedDelete = composer.rememberedValue()
                if (rememberedDelete === Composer.Empty) {
                    rememberedDelete = fun(option: String) {
                        deleteTarget.value = NavigationEditTarget(false, option)
                    }
                    composer.updateRememberedValue(rememberedDelete)
                }
                @Suppress("UNCHECKED_CAST")
                val onDelete = rememberedDelete as (String) -> Unit
                composer.endReplaceGroup()
                NavigationTagPage(
                    options = state.availableTags,
                    counts = state.collectionCounts.tags,
                    activeOption = state.tagFilter,
                    query = query,
                    onQueryChange = onQueryChange,
                    onCreate = onCreate,
                    onSelect = onSelect,
                    onEdit = onEdit,
                    onDelete = onDelete,
                    composer,
                    113467392
                )
                composer.endReplaceGroup()
            }

            else -> {
                // This is the fallback for every page not matched above, for example page 1
                // outside both modes or page 3 in collection mode; it shows the sort options.
                composer.startReplaceGroup(1609974342)
                composer.startReplaceGroup(1609979000)
                // The callback is keyed on quickNotesMode, because it picks the view-model setter
                // from the flag it captured when it was built.
                val sortChanged = composer.changed(onDismiss) or
                        composer.changed(quickNotesMode) or
                        composer.changedInstance(viewModel)
                var rememberedSort = composer.rememberedValue()
                if (sortChanged || rememberedSort === Composer.Empty) {
                    rememberedSort = fun(sort: ContentSort) {
                        onDismiss()
                        // Quick-notes mode sets the quick-note sort; otherwise the content sort is
                        // set.
                        if (quickNotesMode) {
                            viewModel.setQuickNoteSort(sort)
                        } else {
                            viewModel.setContentSort(sort)
                        }
                    }
                    composer.updateRememberedValue(rememberedSort)
                }
                @Suppress("UNCHECKED_CAST")
                val onSelect = rememberedSort as (ContentSort) -> Unit
                composer.endReplaceGroup()
                NavigationSortPage(
                    selectedSort = selectedSort,
                    options = sortOptions,
                    onSelect = onSelect,
                    composer,
                    0
                )
                composer.endReplaceGroup()
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
