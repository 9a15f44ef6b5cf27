package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.ContentSort
import com.dorralin.moji.data.DiagnosticLogger
import com.dorralin.moji.data.MessageCenterStore
import com.dorralin.moji.data.MojiRepository
import com.dorralin.moji.data.PreparedReclip
import com.dorralin.moji.data.UpdateChecker
import com.dorralin.moji.data.UpdateInstaller
import com.dorralin.moji.data.WebDavSyncEvents
import com.dorralin.moji.ui.MojiPalette
import com.dorralin.moji.ui.MojiThemeMode
import com.dorralin.moji.ui.ReaderFontFamily
import com.dorralin.moji.ui.UiFontFamily
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

@Suppress("TooManyFunctions")
class MojiViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val CONTENT_PAGE_SIZE = 50
        private const val QUICK_NOTE_PAGE_SIZE = 50
    }

    val repository = MojiRepository(application)
    private val updateChecker = UpdateChecker()
    private val messageCenter = MessageCenterStore(application)
    private val updateInstaller = UpdateInstaller()
    /**
     * One snapshot feeds both account and accountThemeAllowed, so the two start out consistent
     * with each other.
     */
    private val initialAccount = repository.account.snapshot()
    private val storedReaderFontId = repository.webDavSync.readerImportedFontId()
    private val storedReaderFontName = repository.webDavSync.readerImportedFontName()
    /**
     * The imported reader font counts only when its file can still be found, so the choices below
     * never point at a missing file.
     */
    private val storedReaderFontAvailable = repository.readerFontFile(storedReaderFontId) != null
    private val initialPacketFailures = repository.webDavSync.packetFailureCounts()
    private val mutableState = MutableStateFlow(
        MojiUiState(
            autoSyncFailedPackets = initialPacketFailures.failed,
            autoSyncQuarantinedPackets = initialPacketFailures.quarantined,
            webDavConfig = repository.webDavSync.config(),
            autoSyncConfigured = repository.webDavSync.autoSyncEnabled(),
            autoSyncLastAt = repository.webDavSync.lastSyncAt(),
            account = initialAccount,
            themePalette = MojiPalette.from(repository.webDavSync.themePalette()),
            themeMode = MojiThemeMode.from(repository.webDavSync.themeMode()),
            accountThemeAllowed = repository.account.themeAccessAllowed(initialAccount),
            readerFontSize = repository.webDavSync.readerFontSize(),
            readerLineHeight = repository.webDavSync.readerLineHeight(),
            readerParagraphSpacing = repository.webDavSync.readerParagraphSpacing(),
            readerWidthDp = repository.webDavSync.readerWidth(),
            compactContentList = repository.webDavSync.compactContentList(),
            immersiveStatusBar = repository.webDavSync.immersiveStatusBar(),
            readerFontFamily = ReaderFontFamily.from(repository.webDavSync.readerFontFamily())
                .let { family ->
                    if (family == ReaderFontFamily.IMPORTED && !storedReaderFontAvailable) {
                        // A saved IMPORTED choice whose file is gone falls back to SYSTEM rather
                        // than keeping an unusable family.
                        ReaderFontFamily.SYSTEM
                    } else {
                        family
                    }
                },
            appFontFamily = UiFontFamily.from(repository.webDavSync.uiFontFamily()),
            readerImportedFontId = storedReaderFontId.takeIf {
                // The id and name become null when the file is missing or the saved value is
                // blank, so the state never names a font that cannot load.
                storedReaderFontAvailable && it.isNotBlank()
            },
            readerImportedFontName = storedReaderFontName.takeIf {
                storedReaderFontAvailable && it.isNotBlank()
            },
        ),
    )
    val state: StateFlow<MojiUiState> = mutableState.asStateFlow()

    init {
        // Runs synchronously, so starter content is in place before the first refresh() below.
        repository.ensureStarterContent()
        viewModelScope.launch {
            WebDavSyncEvents.completedAt.collect { lastAt ->
                mutableState.update { it.copy(autoSyncLastAt = lastAt) }
            }
        }
        viewModelScope.launch {
            prepareAppStorage(application)
        }
        viewModelScope.launch {
            WebDavSyncEvents.step.collect { step ->
                mutableState.update { it.copy(webDavSyncStep = step) }
            }
        }
        AutoSyncScheduler.configure(application)
        refresh()
        // The index refresh finishes before the account state is refreshed, because both run in
        // order in one coroutine.
        viewModelScope.launch {
            repository.refreshSearchIndex()
            refreshAccountState()
        }
    }

    private fun logDiagnostic(
        level: String,
        event: String,
        message: String,
        details: Map<String, Any?> = emptyMap(),
    ) {
        DiagnosticLogger.log(getApplication<Application>(), level, event, message, details)
    }

    private var clipJob: Job? = null
    private var refreshJob: Job? = null
    private var clipOperation = 0L
    private var contentSelectionOperation = 0L
    private var lastMessageRefreshAt = 0L
    private var launchMessagesChecked = false
    private var launchUpdateChecked = false
    private var messagePollingStarted = false
    private var pendingManualSnapshotRestore = false
    private var pendingReclip: PreparedReclip? = null
    private val noteSaveMutex = Mutex()

    fun setSection(section: MainSection) {
        // The section switch replaces the browse state in one assignment before reloading.
        mutableState.value = mutableState.value.resetBrowseStateFor(section)
        refresh()
    }

    /**
     * Both sorts go back to UPDATED; the list is not reloaded until a filter is applied.
     */
    fun openSearch() {
        mutableState.value = mutableState.value.copy(
            searchActive = true,
            contentSort = ContentSort.UPDATED,
            searchSort = ContentSort.UPDATED,
        )
    }

    fun setContentAssignmentFilter(kind: ContentKind, filter: ContentAssignmentFilter) {
        val section = when (kind) {
            ContentKind.CLIP -> MainSection.CLIPS
            ContentKind.NOTE -> MainSection.NOTES
        }
        // Every list reset takes the current request id plus one, and clears the items and sets
        // loading before refresh() runs.
        val requestId = mutableState.value.contentRequestId + 1
        // Leaves search, clears the query and drops any library selection, so the assignment
        // filter starts from an unfiltered list of this kind.
        mutableState.value = mutableState.value.copy(
            section = section,
            query = "",
            searchActive = false,
            contentKind = kind,
            contentItems = emptyList(),
            contentTotalCount = 0,
            contentHasMore = false,
            contentLoading = true,
            contentRequestId = requestId,
            contentSelectionMode = false,
            // An empty category selects the items that have no folder.
            selectedCategory = if (filter == ContentAssignmentFilter.UNASSIGNED) "" else null,
            assignmentFilter = filter,
            selectedTag = null,
            starredOnly = false,
            trashOnly = false,
            contentSort = ContentSort.UPDATED,
            searchScoped = false,
            contentError = null,
            contentStatus = null,
            librarySelectionMode = false,
            selectedLibraryIds = emptySet(),
        )
        refresh()
    }

    fun applyContentFilters(
        query: String,
        category: String?,
        tag: String?,
        starredOnly: Boolean,
        sort: ContentSort,
    ) {
        val kind = defaultContentKind(mutableState.value.section)
        val requestId = mutableState.value.contentRequestId + 1
        // Keeps the current trashOnly, resets assignmentFilter to ALL and always marks the list as
        // scoped, unlike applyContentFilterOptions.
        mutableState.value = mutableState.value.copy(
            query = query,
            contentKind = kind,
            contentItems = emptyList(),
            contentTotalCount = 0,
            contentHasMore = false,
            contentLoading = true,
            contentRequestId = requestId,
            selectedCategory = category,
            assignmentFilter = ContentAssignmentFilter.ALL,
            selectedTag = tag,
            starredOnly = starredOnly,
            trashOnly = mutableState.value.trashOnly,
            contentSort = sort,
            searchScoped = true,
            contentError = null,
            contentStatus = null,
        )
        refresh()
    }

    fun applyContentFilterOptions(
        category: String?,
        tag: String?,
        starredOnly: Boolean,
        sort: ContentSort,
    ) {
        val kind = defaultContentKind(mutableState.value.section)
        val requestId = mutableState.value.contentRequestId + 1
        // Filtering counts as scoped when any option differs from the default. For example,
        // category null, tag "  ", starredOnly false and sort UPDATED is not scoped, because a
        // blank tag is stored as null.
        val scoped = category != null || tag.orEmpty().isNotBlank() || starredOnly || sort != ContentSort.UPDATED
        mutableState.value = mutableState.value.copy(
            contentKind = kind,
            contentItems = emptyList(),
            contentTotalCount = 0,
            contentHasMore = false,
            contentLoading = true,
            contentRequestId = requestId,
            selectedCategory = category,
            assignmentFilter = ContentAssignmentFilter.ALL,
            selectedTag = tag?.takeIf { value -> value.isNotBlank() },
            starredOnly = starredOnly,
            contentSort = sort,
            searchScoped = scoped,
            contentError = null,
            contentStatus = null,
        )
        refresh()
    }

    fun closeSearch() {
        val requestId = mutableState.value.contentRequestId + 1
        // Only the query and search mode are cleared; category, tag, starred and sort filters stay
        // as they were.
        mutableState.value = mutableState.value.copy(
            query = "",
            searchActive = false,
            contentItems = emptyList(),
            contentTotalCount = 0,
            contentHasMore = false,
            contentLoading = true,
            contentRequestId = requestId,
            contentError = null,
            contentStatus = null,
        )
        refresh()
    }

    fun requestAccountCode(
        email: String,
        onResult: (Result<Unit>) -> Unit = {},
    ) {
        viewModelScope.launch {
            // The request runs on the IO dispatcher. onResult is then called back on
            // viewModelScope's main dispatcher. If the scope is cancelled first, onResult is never
            // called.
            val result = withContext(Dispatchers.IO) {
                repository.account.requestCode(email)
            }
            onResult(result)
        }
    }

}
