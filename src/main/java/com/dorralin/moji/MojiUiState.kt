/*
 * Holds one immutable snapshot of what the Moji screens show: the active section, search and
 * filter settings, loaded content and quick-note pages, dialog and sync progress flags, update and
 * message status, account data, and theme and reader preferences. Every property has a default, so
 * MojiUiState() alone describes a start with the collections section chosen, empty lists, loading
 * off and no category, tag, starred or trash filter. Because it is a data class, a change is
 * written as copy with only the altered properties, and equality compares every property, so two
 * snapshots differ whenever any single field does.
 */
package com.dorralin.moji

import com.dorralin.moji.data.AccountSnapshot
import com.dorralin.moji.data.AppUpdateInfo
import com.dorralin.moji.data.ContentCollectionCounts
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.ContentSort
import com.dorralin.moji.data.MojiMessage
import com.dorralin.moji.data.QuickNote
import com.dorralin.moji.data.WebDavConfig
import com.dorralin.moji.ui.MojiPalette
import com.dorralin.moji.ui.MojiThemeMode
import com.dorralin.moji.ui.ReaderFontFamily
import com.dorralin.moji.ui.UiFontFamily

/**
 * Paged data is kept as separate fields, such as content with contentTotal and contentHasMore, or
 * quickNotes with quickNotesTotal and quickNotesHasMore. The class does not tie them together, so
 * the list size need not match the total, and code that copies in a new page must set all of them.
 * Long fields such as quickNotesResetToken, quickNoteScrollToken and contentRequestId start at
 * zero. Changing one of them on its own still makes the new snapshot unequal to the old one, even
 * when no other field changes.
 */
data class MojiUiState(
    val section: MainSection = MainSection.COLLECTIONS,
    val query: String = "",
    val searchExpanded: Boolean = false,
    val contentKind: ContentKind? = null,
    val content: List<ContentItem> = emptyList(),
    val contentTotal: Int = 0,
    val contentHasMore: Boolean = false,
    val contentRefreshing: Boolean = false,
    val contentRequestId: Long = 0,
    val loadingMoreContent: Boolean = false,
    val selectedContentLoading: Boolean = false,
    val categoryFilter: String? = null,
    val assignmentFilter: ContentAssignmentFilter = ContentAssignmentFilter.ALL,
    val tagFilter: String? = null,
    val starredOnly: Boolean = false,
    val trashOnly: Boolean = false,
    val contentSort: ContentSort = ContentSort.UPDATED,
    val filterApplied: Boolean = false,
    val availableCategories: List<String> = emptyList(),
    val availableTags: List<String> = emptyList(),
    val collectionCounts: ContentCollectionCounts = ContentCollectionCounts(),
    val quickNotes: List<QuickNote> = emptyList(),
    val quickNoteSort: ContentSort = ContentSort.UPDATED,
    val quickNoteTagFilter: List<String> = emptyList(),
    val quickNotesResetToken: Long = 0,
    val quickNotesTotal: Int = 0,
    val quickNotesHasMore: Boolean = false,
    val loadingMoreQuickNotes: Boolean = false,
    val selectedContent: ContentItem? = null,
    val referenceReturnContent: ContentItem? = null,
    val editingQuickNote: QuickNote? = null,
    val creatingQuickNote: Boolean = false,
    val quickNoteTagCloud: List<String> = emptyList(),
    val quickNoteTagCounts: List<Pair<String, Int>> = emptyList(),
    val quickNoteScrollTarget: String? = null,
    val quickNoteScrollToken: Long = 0,
    val clipDialogOpen: Boolean = false,
    val clipLoading: Boolean = false,
    val reclipLoading: Boolean = false,
    val reclipPrompt: ReclipPrompt? = null,
    val clipError: String? = null,
    val clipChallengeUrl: String? = null,
    val loading: Boolean = false,
    val message: String? = null,
    val webDavMessage: String? = null,
    val webDavFailedPackets: Int = 0,
    val webDavQuarantinedPackets: Int = 0,
    val webDavUnavailableAssets: Int = 0,
    val snapshotRestorePrompt: SnapshotRestorePrompt? = null,
    val webDavConfig: WebDavConfig = WebDavConfig("", "", ""),
    val autoSyncEnabled: Boolean = true,
    val lastSyncAt: Long = 0,
    val syncStep: String? = null,
    val syncRunning: Boolean = false,
    val updateChecking: Boolean = false,
    val updateDownloading: Boolean = false,
    val updateInfo: AppUpdateInfo? = null,
    val updateError: String? = null,
    val updatePromptVersion: String? = null,
    val messages: List<MojiMessage> = emptyList(),
    val messagesUnreadCount: Int = 0,
    val messagesRefreshing: Boolean = false,
    val messagePrompt: MojiMessage? = null,
    val messagesReadIds: Set<String> = emptySet(),
    val messagesSheetOpen: Boolean = false,
    val account: AccountSnapshot = AccountSnapshot(),
    val themePalette: MojiPalette = MojiPalette.TEAL,
    val themeMode: MojiThemeMode = MojiThemeMode.SYSTEM,
    val themeAccessUnlocked: Boolean = false,
    val readerFontSize: Float = 17f,
    val readerLineHeight: Float = 1.75f,
    val readerParagraphSpacing: Float = 0.75f,
    val readerWidth: Int = 820,
    val compactContentList: Boolean = false,
    val immersiveStatusBar: Boolean = false,
    val readerFontFamily: ReaderFontFamily = ReaderFontFamily.SYSTEM,
    val uiFontFamily: UiFontFamily = UiFontFamily.SYSTEM,
    val readerImportedFontId: String? = null,
    val readerImportedFontName: String? = null,
    val selectionMode: Boolean = false,
    val selectedIds: Set<String> = emptySet(),
)
