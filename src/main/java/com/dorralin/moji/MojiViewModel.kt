/*
 * Keeps the app's whole screen state in one MojiUiState flow and turns user actions into
 * repository calls. It covers browsing and paging the lists, editing notes, clips and quick notes,
 * tags and folders, account actions, imports and exports, WebDAV sync and snapshots, messages and
 * app updates. Most actions run through launchTask, which checks write access, shows a loading
 * flag and turns the outcome into a message; content changes then call refreshNow, which reloads
 * the lists the current section shows. Reloads and page loads take a state snapshot before they
 * suspend. They write their results only if the filters, the request id and the refresh generation
 * still match, so a slow load cannot replace a newer view.
 */
package com.dorralin.moji

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.AccountDeletionResult
import com.dorralin.moji.data.ArticleClipper
import com.dorralin.moji.data.ClipChangeReason
import com.dorralin.moji.data.ClipSaveResult
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.ContentSort
import com.dorralin.moji.data.DiagnosticLogger
import com.dorralin.moji.data.ExportService
import com.dorralin.moji.data.ImportService
import com.dorralin.moji.data.ImportSummary
import com.dorralin.moji.data.ImportedReaderFont
import com.dorralin.moji.data.MessageCenterStore
import com.dorralin.moji.data.MojiRepository
import com.dorralin.moji.data.PreparedReclip
import com.dorralin.moji.data.QuickNote
import com.dorralin.moji.data.SecurityChallengeRequired
import com.dorralin.moji.data.SnapshotRestoreConfirmationRequired
import com.dorralin.moji.data.SyncBaselineChoiceRequired
import com.dorralin.moji.data.SyncResult
import com.dorralin.moji.data.UpdateChecker
import com.dorralin.moji.data.UpdateInstaller
import com.dorralin.moji.data.WebDavConfig
import com.dorralin.moji.data.WebDavSyncEvents
import com.dorralin.moji.data.effectiveAccountPushAccess
import com.dorralin.moji.data.effectiveAccountSyncAccess
import com.dorralin.moji.ui.MojiPalette
import com.dorralin.moji.ui.MojiThemeMode
import com.dorralin.moji.ui.ReaderFontFamily
import com.dorralin.moji.ui.UiFontFamily
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Each update replaces the whole MojiUiState via copy() of the latest value, so fields set by
 * other calls are kept.
 *
 * Each setting setter writes the value through repository.webDavSync first and then mirrors it in
 * mutableState, so the stored value and the UI state match.
 */
@Suppress("TooManyFunctions")
class MojiViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Page sizes and timings. The message values are in milliseconds and the auto-sync delay is in
     * seconds.
     */
    companion object {
        private const val CONTENT_PAGE_SIZE = 50
        private const val QUICK_NOTE_PAGE_SIZE = 50
        /**
         * 6 × 60 × 60,000 ms = 21,600,000 ms, which is six hours between the polls in
         * startMessagePolling.
         */
        private const val MESSAGE_CHECK_INTERVAL_MS = 6 * 60 * 60_000L
        /**
         * 30 × 60,000 ms = 1,800,000 ms, which is thirty minutes. refreshMessagesOnForeground
         * skips a fetch that comes sooner than this after the last quiet refresh.
         */
        private const val MESSAGE_REFRESH_COOLDOWN_MS = 30 * 60_000L
        /**
         * 30 × 60 = 1,800 seconds. launchWebDavSync passes it to AutoSyncScheduler.enqueueSoon
         * after a rate-limited sync; launchWebDavSnapshotOperation passes the same value as the
         * literal 1800L.
         */
        private const val AUTO_SYNC_RATE_LIMIT_DELAY_SECONDS = 30 * 60L
    }

    /**
     * Public, so code holding the view model can reach the repository and its account and
     * webDavSync parts directly.
     */
    val repository = MojiRepository(application)
    private val updateChecker = UpdateChecker()
    private val messageCenter = MessageCenterStore(application)
    private val updateInstaller = UpdateInstaller()
    /**
     * One snapshot feeds both account and themeAccessUnlocked, so the two start out consistent
     * with each other.
     */
    private val initialAccount = repository.account.snapshot()
    /**
     * The stored imported font id and name are read once here. They are kept only if the font file
     * still exists (see storedReaderFontAvailable).
     */
    private val storedReaderFontId = repository.webDavSync.readerImportedFontId()
    private val storedReaderFontName = repository.webDavSync.readerImportedFontName()
    /**
     * A stored imported font counts only if readerFontFile finds its file. When it does not, the
     * reader family falls back to SYSTEM and the id and name start as null.
     */
    private val storedReaderFontAvailable = repository.readerFontFile(storedReaderFontId) != null
    /**
     * Read once for the initial counts. The sync actions and refreshWebDavFailureState read
     * packetFailureCounts again later to update them.
     */
    private val initialPacketFailures = repository.webDavSync.packetFailureCounts()
    /**
     * Internal rather than private, so other code in the module can update the state. Every writer
     * in this class replaces the value with a copy of the latest one.
     */
    internal val mutableState = MutableStateFlow(
        MojiUiState(
            webDavFailedPackets = initialPacketFailures.failed,
            webDavQuarantinedPackets = initialPacketFailures.quarantined,
            webDavConfig = repository.webDavSync.config(),
            autoSyncEnabled = repository.webDavSync.autoSyncEnabled(),
            lastSyncAt = repository.webDavSync.lastSyncAt(),
            account = initialAccount,
            themePalette = MojiPalette.from(repository.webDavSync.themePalette()),
            themeMode = MojiThemeMode.from(repository.webDavSync.themeMode()),
            themeAccessUnlocked = repository.account.themeAccessAllowed(initialAccount),
            readerFontSize = repository.webDavSync.readerFontSize(),
            readerLineHeight = repository.webDavSync.readerLineHeight(),
            readerParagraphSpacing = repository.webDavSync.readerParagraphSpacing(),
            readerWidth = repository.webDavSync.readerWidth(),
            compactContentList = repository.webDavSync.compactContentList(),
            immersiveStatusBar = repository.webDavSync.immersiveStatusBar(),
            readerFontFamily = ReaderFontFamily.from(repository.webDavSync.readerFontFamily())
                .let { family ->
                    if (family == ReaderFontFamily.IMPORTED && !storedReaderFontAvailable) {
                        // Example: the stored family is IMPORTED but its file is gone, so the
                        // reader starts with SYSTEM instead.
                        ReaderFontFamily.SYSTEM
                    } else {
                        family
                    }
                },
            uiFontFamily = UiFontFamily.from(repository.webDavSync.uiFontFamily()),
            readerImportedFontId = storedReaderFontId.takeIf {
                // A blank stored id also counts as no font, which keeps setReaderFontFamily
                // refusing IMPORTED until a font is imported.
                storedReaderFontAvailable && it.isNotBlank()
            },
            readerImportedFontName = storedReaderFontName.takeIf {
                storedReaderFontAvailable && it.isNotBlank()
            },
        ),
    )
    /**
     * Read-only view for the UI. All writes go through mutableState.
     */
    val state: StateFlow<MojiUiState> = mutableState.asStateFlow()

    /**
     * Starter content is ensured and the collectors are started before the first refresh, so that
     * first list load can already see the starter content.
     */
    init {
        repository.ensureStarterContent()
        viewModelScope.launch {
            // Each completed sync time replaces lastSyncAt, so syncs run outside this view model
            // also update the shown time.
            WebDavSyncEvents.completedAt.collect { lastAt ->
                mutableState.update { it.copy(lastSyncAt = lastAt) }
            }
        }
        viewModelScope.launch {
            // Every local change schedules an auto sync.
            WatchLocalChanges(application)(this)
        }
        viewModelScope.launch {
            // Every local change also refreshes the lists and the packet failure counts.
            WebDavSyncEvents.localChangedAt.collect(RefreshOnLocalChange(this@MojiViewModel))
        }
        viewModelScope.launch {
            // Mirrors the current sync step. The quarantine and cleanup actions treat a non-null
            // step as a sync in progress and refuse to start.
            WebDavSyncEvents.step.collect { step ->
                mutableState.update { it.copy(syncStep = step) }
            }
        }
        // Applies the stored auto-sync setting to the scheduler at start. The WebDAV setters call
        // configure again after each change.
        AutoSyncScheduler.configure(application)
        // The first list load for the starting section runs through refresh, so a later refresh
        // call cancels it.
        refresh()
        // The search index and the account profile are refreshed in a coroutine, so the
        // constructor does not wait for them. refreshAccountState launches its own coroutine in
        // turn.
        viewModelScope.launch {
            repository.refreshSearchIndex()
            refreshAccountState()
        }
    }

    /**
     * Thin wrapper that passes the application context to DiagnosticLogger. details defaults to an
     * empty map, so most callers omit it.
     */
    internal fun logDiagnostic(
        level: String,
        event: String,
        message: String,
        details: Map<String, Any?> = emptyMap(),
    ) {
        DiagnosticLogger.log(getApplication<Application>(), level, event, message, details)
    }

    /**
     * The running clip coroutine, kept so closeClipDialog can cancel it. The job clears it when it
     * finishes, but only if no newer clip or close has happened.
     */
    private var clipJob: Job? = null
    /**
     * Holds the coroutine started by refresh or refreshDebounced; each new call cancels the
     * previous one. The refreshNow calls made directly inside tasks are not tracked here.
     */
    private var refreshJob: Job? = null
    // Counts refreshNow calls; only the latest one writes its results.
    private var refreshGeneration = 0L
    /**
     * Bumped by each clipUrl and closeClipDialog call. A clip coroutine writes its results only
     * while the number it captured is still the current one.
     */
    private var clipOperation = 0L
    /**
     * Bumped by each selectContent call. A content load publishes only if no later selection or
     * close has happened.
     */
    private var contentSelectionOperation = 0L
    /**
     * Wall-clock time of the last quiet message refresh. At zero the first foreground check always
     * passes the cooldown.
     */
    private var lastMessageRefreshAt = 0L
    /**
     * Each of these three flags makes its launch hook run at most once per view model.
     */
    private var launchMessagesChecked = false
    private var launchUpdateChecked = false
    private var messagePollingStarted = false
    // Set when the user asked for a restore directly, as opposed to a restore offered during a sync.
    internal var pendingManualSnapshotRestore = false
    /**
     * The reclip result that waits for the user's confirmation. It is set only when the change is
     * significant, and cleared on confirm, cancel or failure.
     */
    private var pendingReclip: PreparedReclip? = null
    /**
     * Serializes note saves, so two saves cannot interleave their update, selection replacement
     * and refresh.
     */
    private val noteSaveMutex = Mutex()

    /**
     * resetBrowseStateFor decides which browsing fields are cleared for the new section; the
     * refresh then loads that section's lists.
     */
    fun setSection(section: MainSection) {
        mutableState.value = mutableState.value.resetBrowseStateFor(section)
        refresh()
    }

    /**
     * The sort goes back to UPDATED; the list is not reloaded until a filter is applied.
     */
    fun openSearch() {
        mutableState.value = mutableState.value.copy(
            searchExpanded = true,
            contentSort = ContentSort.UPDATED,
        )
    }

    /**
     * Jumps to the clips or notes section for the kind and clears the other filters and the list.
     * It also bumps contentRequestId, so a load started under the old filters is dropped by
     * matchesContentRequest.
     */
    fun setContentAssignmentFilter(kind: ContentKind, filter: ContentAssignmentFilter) {
        val section = when (kind) {
            ContentKind.CLIP -> MainSection.CLIPS
            ContentKind.NOTE -> MainSection.NOTES
        }
        // The new id differs from the id captured by any load in flight. Example: id 7 becomes 8,
        // and a page load that captured 7 is then discarded.
        val requestId = mutableState.value.contentRequestId + 1
        mutableState.value = mutableState.value.copy(
            section = section,
            query = "",
            searchExpanded = false,
            contentKind = kind,
            content = emptyList(),
            contentTotal = 0,
            contentHasMore = false,
            contentRefreshing = true,
            contentRequestId = requestId,
            selectionMode = false,
            // An empty category selects the items that have no folder.
            categoryFilter = if (filter == ContentAssignmentFilter.UNASSIGNED) "" else null,
            assignmentFilter = filter,
            tagFilter = null,
            starredOnly = false,
            trashOnly = false,
            contentSort = ContentSort.UPDATED,
            filterApplied = false,
            selectedIds = emptySet(),
        )
        // The list was emptied and marked refreshing above, so the UI shows loading until
        // refreshNow writes the first page.
        refresh()
    }

    /**
     * Unlike applyContentFilterOptions, it also sets the query and always marks the filter as
     * applied. trashOnly is kept as it was.
     */
    fun applyContentFilters(
        query: String,
        category: String?,
        tag: String?,
        starredOnly: Boolean,
        sort: ContentSort,
    ) {
        // The kind follows the current section, not the previously chosen contentKind.
        val kind = defaultContentKind(mutableState.value.section)
        val requestId = mutableState.value.contentRequestId + 1
        mutableState.value = mutableState.value.copy(
            query = query,
            contentKind = kind,
            content = emptyList(),
            contentTotal = 0,
            contentHasMore = false,
            contentRefreshing = true,
            contentRequestId = requestId,
            categoryFilter = category,
            assignmentFilter = ContentAssignmentFilter.ALL,
            tagFilter = tag,
            starredOnly = starredOnly,
            trashOnly = mutableState.value.trashOnly,
            contentSort = sort,
            filterApplied = true,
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
        // A filter counts as applied only if something differs from the defaults. Example:
        // category null, tag of only spaces, not starred and sort UPDATED gives false. Category ""
        // gives true, because an empty category is not null.
        val scoped = category != null || tag.orEmpty().isNotBlank() || starredOnly || sort != ContentSort.UPDATED
        mutableState.value = mutableState.value.copy(
            contentKind = kind,
            content = emptyList(),
            contentTotal = 0,
            contentHasMore = false,
            contentRefreshing = true,
            contentRequestId = requestId,
            categoryFilter = category,
            assignmentFilter = ContentAssignmentFilter.ALL,
            tagFilter = tag?.takeIf { value -> value.isNotBlank() },
            starredOnly = starredOnly,
            contentSort = sort,
            filterApplied = scoped,
        )
        refresh()
    }

    /**
     * Keeps the other filters and clears only the query. The new request id drops any results
     * loaded for the old query.
     */
    fun closeSearch() {
        val requestId = mutableState.value.contentRequestId + 1
        mutableState.value = mutableState.value.copy(
            query = "",
            searchExpanded = false,
            content = emptyList(),
            contentTotal = 0,
            contentHasMore = false,
            contentRefreshing = true,
            contentRequestId = requestId,
        )
        refresh()
    }

    /**
     * The caller's callback and the state message both report the same result.
     */
    fun requestAccountCode(
        email: String,
        onResult: (Result<Unit>) -> Unit = {},
    ) {
        viewModelScope.launch {
            // Only the request itself runs on the IO dispatcher. The callback and the state write
            // run back in the view model's scope.
            val result = withContext(Dispatchers.IO) {
                runCatching { repository.account.requestCode(email) }
            }
            // onResult runs before the state update. On success the message carries the
            // sent-confirmation text instead of being cleared.
            onResult(result)
            mutableState.value = mutableState.value.copy(message = result.exceptionOrNull()?.message ?: "验证码已发送")
        }
    }

    /**
     * On success it installs the returned account, resets the palette to TEAL if themes are
     * locked, and reloads the lists. Any exception inside runCatching, including one from
     * refreshNow, turns the result into a failure.
     */
    fun verifyAccountCode(
        email: String,
        code: String,
        referralCode: String = "",
        onResult: (Result<Unit>) -> Unit = {},
    ) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true, message = null)
            val result = runCatching {
                val account = repository.account.verifyCode(
                    email = email,
                    code = code,
                    referralCode = referralCode,
                )
                // Theme access is derived from the freshly verified account, not from the state's
                // old account.
                val themeAccessAllowed = repository.account.themeAccessAllowed(account)
                val current = mutableState.value
                mutableState.value = current.copy(
                    account = account,
                    themePalette = if (themeAccessAllowed) current.themePalette else MojiPalette.TEAL,
                    themeAccessUnlocked = themeAccessAllowed,
                    message = "已登录墨集账户",
                )
                refreshNow()
            }
            // The callback runs before the error message is set and loading is cleared, so it
            // still sees the loading state.
            onResult(result)
            if (result.isFailure) {
                mutableState.value = mutableState.value.copy(
                    message = result.exceptionOrNull()?.message ?: "登录失败",
                )
            }
            // Runs on both paths, after the callback and any error message.
            mutableState.value = mutableState.value.copy(loading = false)
        }
    }

    /**
     * Also writes the resulting palette back through webDavSync. A locked account therefore resets
     * the stored palette to TEAL, not only the shown one.
     */
    fun refreshAccountState() {
        viewModelScope.launch {
            // Falls back to the locally cached account when the profile refresh fails.
            val account = runCatching {
                repository.account.refreshProfile()
            }.getOrElse {
                repository.account.snapshot()
            }
            // Example: the profile refresh fails and the cached snapshot still allows themes, so
            // the current palette is kept and stored again unchanged.
            val themeAccessAllowed = repository.account.themeAccessAllowed(account)
            val syncedPalette = if (themeAccessAllowed) {
                mutableState.value.themePalette
            } else {
                MojiPalette.TEAL
            }
            repository.webDavSync.setThemePalette(syncedPalette.storageValue)
            mutableState.value = mutableState.value.copy(
                account = account,
                themePalette = syncedPalette,
                themeAccessUnlocked = themeAccessAllowed,
            )
        }
    }

    /**
     * After deletion, theme access is locked, TEAL is stored, and the account shown is a fresh
     * repository snapshot. The message comes from the deletion result.
     */
    fun deleteAccount(onResult: (Result<AccountDeletionResult>) -> Unit = {}) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true, message = null)
            val result = runCatching {
                val deletion = repository.account.deleteAccount()
                repository.account.snapshot()
                deletion
            }
            // On failure only loading changes; the error reaches the caller through onResult.
            if (result.isSuccess) {
                // getOrThrow cannot throw here, because isSuccess was checked above.
                val deletion = result.getOrThrow()
                val palette = MojiPalette.TEAL
                repository.webDavSync.setThemePalette(palette.storageValue)
                val current = mutableState.value
                val account = repository.account.snapshot()
                mutableState.value = current.copy(
                    account = account,
                    themePalette = palette,
                    themeAccessUnlocked = false,
                    message = deletion.message,
                )
            }
            mutableState.value = mutableState.value.copy(loading = false)
            // The callback runs after loading is cleared.
            onResult(result)
        }
    }

    /**
     * On success the string returned by the repository becomes the message; on failure the error
     * text does.
     */
    fun recoverAccount(email: String, token: String, onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true, message = null)
            val result = runCatching { repository.account.recoverAccount(email, token) }
            if (result.isSuccess) {
                mutableState.value = mutableState.value.copy(message = result.getOrThrow())
            }
            result.exceptionOrNull()?.let { error ->
                mutableState.value = mutableState.value.copy(message = error.message ?: "账户恢复失败")
            }
            // Busy is cleared on both paths before onResult, so the callback always sees
            // loading false.
            mutableState.value = mutableState.value.copy(loading = false)
            onResult(result)
        }
    }

    /**
     * Passes requiresWrite false, so this works without write access. Loading is shown, and the
     * given text becomes the message on success.
     */
    fun deactivateAccountDevice(deviceId: String) {
        launchTask("设备已停用", false) {
            val snapshot = repository.account.deactivateDevice(deviceId)
            mutableState.value = mutableState.value.copy(account = snapshot)
        }
    }

    /**
     * Also recomputes theme access from the reactivated snapshot, so the palette lock follows the
     * device's new state.
     */
    fun reactivateAccountDevice() {
        launchTask("当前设备已重新启用", false) {
            val snapshot = repository.account.reactivateCurrentDevice()
            mutableState.value = mutableState.value.copy(
                account = snapshot,
                themeAccessUnlocked = repository.account.themeAccessAllowed(snapshot),
            )
        }
    }

    /**
     * Unlike verifyAccountCode, it neither sets loading nor resets the palette. The callback runs
     * after the message is set.
     */
    fun redeemAccountCard(code: String, onResult: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            val result = runCatching {
                val snapshot = repository.account.redeemCard(code)
                val themeAccessAllowed = repository.account.themeAccessAllowed(snapshot)
                mutableState.value = mutableState.value.copy(
                    message = "卡密兑换成功，权益已更新",
                    account = snapshot,
                    themeAccessUnlocked = themeAccessAllowed,
                )
                refreshNow()
            }
            if (result.isFailure) {
                mutableState.value = mutableState.value.copy(
                    message = result.exceptionOrNull()?.message ?: "卡密兑换失败",
                )
            }
            onResult(result)
        }
    }

    fun setThemePalette(palette: MojiPalette) {
        // Palettes other than the default one stay locked until theme access is granted
        if (palette != MojiPalette.TEAL && !mutableState.value.themeAccessUnlocked) {
            mutableState.value = mutableState.value.copy(message = "完成邀请或激活满 30 天后解锁此配色")
            // Returns before anything is stored, so the stored palette stays as it was.
            return
        }
        repository.webDavSync.setThemePalette(palette.storageValue)
        mutableState.value = mutableState.value.copy(themePalette = palette)
    }

    /**
     * No range check happens here: the value goes to storage and to the state as given. The reader
     * setters below work the same way.
     */
    fun setReaderFontSize(value: Float) {
        repository.webDavSync.setReaderFontSize(value)
        mutableState.value = mutableState.value.copy(readerFontSize = value)
    }

    fun setReaderLineHeight(value: Float) {
        repository.webDavSync.setReaderLineHeight(value)
        mutableState.value = mutableState.value.copy(
            readerLineHeight = value,
        )
    }

    fun setReaderParagraphSpacing(value: Float) {
        repository.webDavSync.setReaderParagraphSpacing(value)
        mutableState.value = mutableState.value.copy(
            readerParagraphSpacing = value,
        )
    }

    fun setCompactContentList(value: Boolean) {
        repository.webDavSync.setCompactContentList(value)
        mutableState.value = mutableState.value.copy(
            compactContentList = value,
        )
    }

    fun setImmersiveStatusBar(value: Boolean) {
        repository.webDavSync.setImmersiveStatusBar(value)
        mutableState.value = mutableState.value.copy(
            immersiveStatusBar = value,
        )
    }

    fun setReaderFontFamily(value: ReaderFontFamily) {
        // The imported family can only be chosen once a font file has been imported.
        if (value == ReaderFontFamily.IMPORTED && mutableState.value.readerImportedFontId.isNullOrBlank()) {
            mutableState.value = mutableState.value.copy(
                message = "请先导入本地字体",
            )
            // Nothing is stored when the choice is refused.
            return
        }
        repository.webDavSync.setReaderFontFamily(value.storageValue)
        mutableState.value = mutableState.value.copy(
            readerFontFamily = value,
        )
    }

    /**
     * The UI font has no imported option, so every value is stored without a check.
     */
    fun setUiFontFamily(value: UiFontFamily) {
        repository.webDavSync.setUiFontFamily(value.storageValue)
        mutableState.value = mutableState.value.copy(
            uiFontFamily = value,
        )
    }

    /**
     * Runs without a write check. It imports the file, saves its id and name, switches the stored
     * family to IMPORTED, and only then deletes the old file. An import that throws therefore
     * leaves the previous font settings in place.
     */
    fun importReaderFont(uri: Uri) {
        launchTask(null, false) {
            // Read before the import, so the replaced font file can be deleted afterwards.
            val previousFontId = mutableState.value.readerImportedFontId
            val font: ImportedReaderFont = repository.importReaderFont(uri)
            repository.webDavSync.saveReaderImportedFont(font.id, font.name)
            repository.webDavSync.setReaderFontFamily(ReaderFontFamily.IMPORTED.storageValue)
            // Drop the previously imported font file once it has been replaced.
            if (!previousFontId.isNullOrBlank() && previousFontId != font.id) {
                // Skipped when the new id equals the old one, so re-importing the same font keeps
                // its file.
                repository.deleteReaderFont(previousFontId)
            }
            mutableState.value = mutableState.value.copy(
                readerFontFamily = ReaderFontFamily.IMPORTED,
                readerImportedFontId = font.id,
                readerImportedFontName = font.name,
                message = "已导入字体「${font.name}」",
            )
        }
    }

    /**
     * The width is an Int, unlike the Float reader settings; it is stored and shown as given.
     */
    fun setReaderWidth(value: Int) {
        repository.webDavSync.setReaderWidth(value)
        mutableState.value = mutableState.value.copy(
            readerWidth = value,
        )
    }

    /**
     * The theme mode has no access check, unlike the palette.
     */
    fun setThemeMode(mode: MojiThemeMode) {
        repository.webDavSync.setThemeMode(mode.storageValue)
        mutableState.value = mutableState.value.copy(
            themeMode = mode,
        )
    }

    /**
     * Write access is checked twice, by launchTask and again in the block. On a denial,
     * checkWriteAccess sets its message, and launchTask's error handler then replaces it with the
     * read-only message.
     */
    fun createNote(title: String = "新建笔记", body: String = "<p></p>") {
        launchTask(null) {
            checkWriteAccess()
            val item: ContentItem = repository.createNote(title, body)
            // The new note is selected before the refresh, so refreshNow reloads it as the open
            // entry.
            mutableState.value = mutableState.value.copy(
                selectedContent = item,
            )
            refreshNow()
            // Set inside the block, after refreshNow, rather than passed to launchTask, so the
            // message appears only after the lists reload.
            mutableState.value = mutableState.value.copy(
                message = "笔记已创建",
            )
        }
    }
    // Saving notes and clip details, exporting and restoring backups, and exporting content.

    suspend fun saveNoteNow(item: ContentItem, title: String, body: String): Result<ContentItem> {
        // Returns a Result instead of throwing, so the editor can await the outcome. category,
        // tags and starred are taken from the item as passed.
        return try {
            checkWriteAccess()
            // The mutex is held across refreshNow too, so a second save waits until the first
            // save's lists are reloaded.
            val saved = noteSaveMutex.withLock {
                val saved = repository.updateNote(
                    id = item.id,
                    title = title,
                    body = body,
                    category = item.category,
                    tags = item.tags,
                    starred = item.starred
                )
                // The selection may change while the update suspends, so the saved item replaces it
                // only if the same item (id and kind) is still selected.
                mutableState.value.selectedContent?.takeIf { it.id == item.id && it.kind == item.kind }?.let {
                    mutableState.value = mutableState.value.copy(selectedContent = saved)
                }
                // A failure here also makes the whole save count as failed, even though the note
                // update already succeeded.
                refreshNow()
                saved
            }
            Result.success(saved)
        } catch (e: CancellationException) {
            // Cancellation is passed on, not turned into a failed result
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
    /**
     * Fire-and-forget version of saveNoteNow. Denied writes stay silent here, because
     * checkWriteAccess has already set its own message.
     */
    fun saveNoteDetached(item: ContentItem, title: String, body: String) {
        viewModelScope.launch {
            saveNoteNow(item, title, body).onFailure {
                val message = it.message ?: "笔记保存失败"
                if (message != "write_access_denied") {
                    mutableState.value = mutableState.value.copy(message = message)
                }
            }
        }
    }
    /**
     * Defaults keep the item's current category, tags and star, so callers that only edit the
     * title and memo leave them unchanged.
     */
    fun updateClipDetails(
        item: ContentItem,
        title: String,
        memo: String?,
        category: String? = item.category,
        tags: List<String> = item.tags,
        starred: Boolean = item.starred
    ) {
        launchTask("剪藏已保存") {
            checkWriteAccess()
            // The saved item from the repository replaces the open entry before the refresh
            // reloads the lists.
            val saved = repository.updateClipDetails(item.id, title, memo, category, tags, starred)
            mutableState.value = mutableState.value.copy(selectedContent = saved)
            refreshNow()
        }
    }
    /**
     * Needs no write access. The file is opened in "wt" mode, which truncates an existing file
     * before writing.
     */
    fun writeBackup(uri: Uri) {
        launchTask("备份已导出", false) {
            // Produces the backup bytes only; no output stream is open yet.
            val bytes = withContext(Dispatchers.IO) {
                ExportService.backupBytes(repository)
            }
            withContext(Dispatchers.IO) {
                // openOutputStream may return null; checkNotNull then fails the task with the
                // given message.
                checkNotNull(getApplication<Application>().contentResolver.openOutputStream(uri, "wt")) { "无法写入备份文件" }
                    .use { it.write(bytes) }
            }
        }
    }
    /**
     * Reads the whole file into memory and restores it. It then lets the repository prepare for
     * the next sync, and the success text asks for the sync baseline to be chosen again.
     */
    fun restoreBackup(uri: Uri) {
        launchTask("备份已恢复，请重新确认云端同步基线") {
            checkWriteAccess()
            val bytes = withContext(Dispatchers.IO) {
                checkNotNull(getApplication<Application>().contentResolver.openInputStream(uri)) { "无法读取备份文件" }
                    .use { it.readBytes() }
            }
            withContext(Dispatchers.IO) {
                ExportService.restoreBytes(repository, bytes)
                // Runs right after the restore on the IO dispatcher, before the lists reload.
                repository.prepareAfterManualRestore()
            }
            refreshNow()
        }
    }
    /**
     * Needs no write access. The text is built and written in two IO steps, so a build failure
     * never opens the file.
     */
    fun exportContent(item: ContentItem, markdown: Boolean, uri: Uri) {
        launchTask("已导出", false) {
            val text = withContext(Dispatchers.IO) { exportText(item, markdown) }
            withContext(Dispatchers.IO) { writeExportedText(uri, text) }
        }
    }

    /**
     * Both formats read embedded assets through repository.readAsset.
     */
    private fun exportText(item: ContentItem, markdown: Boolean): String = if (markdown) ExportService.markdown(item, repository::readAsset) else ExportService.html(item, repository::readAsset)

    /**
     * A null stream makes the elvis branch throw, which fails the task with that message. use
     * closes the writer.
     */
    private fun writeExportedText(uri: Uri, text: String) {
        getApplication<Application>().contentResolver.openOutputStream(uri, "wt")?.bufferedWriter()?.use {
            it.write(text)
        } ?: error("无法写入导出文件")
    }

    /**
     * format is matched as a plain string. An unknown format fails the task before any file is
     * opened.
     */
    fun exportBinary(item: ContentItem, format: String, uri: Uri) {
        launchTask("已导出", false) {
            val bytes = withContext(Dispatchers.IO) {
                when (format) {
                    "docx" -> ExportService.docx(item, repository::readAsset)
                    "epub" -> ExportService.epub(item, repository)
                    "markdown_bundle" -> ExportService.markdownBundle(item, repository::readAsset)
                    else -> error("不支持的导出格式")
                }
            }
            withContext(Dispatchers.IO) {
                getApplication<Application>().contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
                    ?: error("无法写入导出文件")
            }
        }
    }

    /**
     * Builds the same HTML as the html export, on the IO dispatcher, for the caller to print.
     */
    suspend fun printableHtml(item: ContentItem): String = withContext(Dispatchers.IO) { ExportService.html(item, repository::readAsset) }

    /**
     * An empty list returns before any task starts, so the loading flag is never touched.
     */
    fun importUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        launchTask(successMessage = null) {
            checkWriteAccess()
            // Parsing runs on IO. The inserts go through repository.importNotes in the view
            // model's scope.
            val parsed = withContext(Dispatchers.IO) { parseUris(uris) }
            val inserted = repository.importNotes(parsed.documents)
            mutableState.value = mutableState.value.copy(message = importResultMessage("已导入", inserted, parsed.warnings))
            refreshNow()
        }
    }

    fun importTree(uri: Uri) {
        launchTask(successMessage = null) {
            checkWriteAccess()
            val parsed = withContext(Dispatchers.IO) { parseTree(uri) }
            val inserted = repository.importNotes(parsed.documents)
            mutableState.value = mutableState.value.copy(message = importResultMessage("已从文件夹导入", inserted, parsed.warnings))
            refreshNow()
        }
    }

    /**
     * Example: inserted 3 with warnings a, b, c and d. The summary names 3 notes and a count of 4
     * warnings, joins a and b, and adds a remainder that names 4 − 2 = 2 more.
     */
    private fun importResultMessage(prefix: String, inserted: Int, warnings: List<String>): String {
        // With zero inserted, the text says nothing could be imported instead of showing 0.
        val summary = if (inserted > 0) "$prefix $inserted 篇笔记" else "$prefix：没有可导入的笔记"
        if (warnings.isEmpty()) return summary
        val first = warnings.take(2).joinToString("；")
        val remainder = if (warnings.size > 2) "；另有 ${warnings.size - 2} 项警告" else ""
        return "$summary；${warnings.size} 项跳过/警告：$first$remainder"
    }

    private fun parseUris(uris: List<Uri>): ImportSummary = ImportService.parseUris(getApplication(), uris)

    private fun parseTree(uri: Uri): ImportSummary = ImportService.parseTree(getApplication(), uri)

    /**
     * Manual reordering is allowed only in the unfiltered COLLECTIONS view with no kind, query,
     * folder, tag, star or trash filter and sort MANUAL. Anywhere else only a message is set.
     */
    fun moveContent(item: ContentItem, delta: Int) {
        val state = mutableState.value
        if (state.section != MainSection.COLLECTIONS ||
            state.contentKind != null ||
            state.assignmentFilter != ContentAssignmentFilter.ALL ||
            state.query.isNotBlank() ||
            state.categoryFilter != null ||
            state.tagFilter != null ||
            state.starredOnly ||
            state.trashOnly ||
            state.contentSort != ContentSort.MANUAL
        ) {
            mutableState.value = state.copy(
                message = "仅能在全部内容的手动顺序中调整",
            )
            return
        }
        launchTask(successMessage = null) {
            // A null result means nothing moved, and the task ends quietly without a message.
            val result = repository.moveContent(item, delta) ?: return@launchTask
            // The returned full order replaces the list directly, with no refreshNow. Example: 120
            // items gives 50 shown, a total of 120 and hasMore true.
            mutableState.value = mutableState.value.copy(
                content = result.take(50),
                contentTotal = result.size,
                contentHasMore = result.size > 50,
                contentSort = ContentSort.MANUAL,
                message = "已调整手动顺序",
            )
        }
    }

    /**
     * Written as an expression body returning launchTask's Unit. Each folder action reloads the
     * lists so the folder lists and counts update.
     */
    fun createCategory(name: String) = launchTask(successMessage = "集目已创建") {
        checkWriteAccess()
        repository.createCategory(name)
        refreshNow()
    }

    /**
     * Items are moved to the new name by the repository; this side only refreshes afterwards.
     */
    fun renameCategory(oldName: String, newName: String) = launchTask(successMessage = "集目已重命名") {
        checkWriteAccess()
        repository.renameCategory(oldName, newName)
        refreshNow()
    }

    /**
     * The lists reload afterwards, so the folder filters and counts reflect the removal.
     */
    fun deleteCategory(name: String) = launchTask(successMessage = "集目已删除") {
        checkWriteAccess()
        repository.deleteCategory(name)
        refreshNow()
    }
    // Tag and annotation actions (create, rename and delete tags; annotate, update and delete
    // annotations; restore content). Each action checks write access, runs a repository call,
    // publishes the affected item where needed, and then refreshes.

    fun createTag(name: String) {
        // The tag and annotation actions below follow the same check, call and refresh order.
        launchTask("标签已新建") {
            checkWriteAccess()
            repository.createTag(name)
            refreshNow()
        }
    }

    fun renameTag(oldName: String, newName: String) {
        launchTask("标签已重命名") {
            checkWriteAccess()
            repository.renameTag(oldName, newName)
            refreshNow()
        }
    }

    fun deleteTag(name: String) {
        launchTask("标签已删除") {
            checkWriteAccess()
            repository.deleteTag(name)
            refreshNow()
        }
    }

    fun annotateClip(
        item: ContentItem,
        quote: String,
        note: String?,
        color: String,
        position: Int?,
        annotationId: String? = null,
        showSuccess: Boolean = true,
    ) {
        // With showSuccess false the task gets a null message instead of the success text; the
        // annotation actions pass showLoading = false, while tag actions and restore leave it at its
        // default.
        launchTask(if (showSuccess) "高亮已保存" else null, showLoading = false) {
            checkWriteAccess()
            // A null annotationId is passed through to the repository, which decides whether a new
            // annotation is made.
            val updatedItem = repository.annotateClip(item.id, quote, note, color, position, annotationId)
            // The item returned by the repository replaces selectedContent before refreshNow, so the
            // open item shows the change without waiting for the refresh.
            mutableState.value = mutableState.value.copy(selectedContent = updatedItem)
            refreshNow()
        }
    }

    /**
     * showSuccess false lets the caller save silently, for example while the user keeps editing.
     */
    fun updateAnnotation(item: ContentItem, annotationId: String, note: String?, color: String, showSuccess: Boolean = true) {
        launchTask(if (showSuccess) "批注已更新" else null, showLoading = false) {
            checkWriteAccess()
            val updatedItem = repository.updateAnnotation(item.id, annotationId, note, color)
            mutableState.value = mutableState.value.copy(selectedContent = updatedItem)
            refreshNow()
        }
    }

    /**
     * Always shows its success text, unlike the other two annotation actions.
     */
    fun deleteAnnotation(item: ContentItem, annotationId: String) {
        launchTask("批注已删除", showLoading = false) {
            checkWriteAccess()
            val updatedItem = repository.deleteAnnotation(item.id, annotationId)
            mutableState.value = mutableState.value.copy(selectedContent = updatedItem)
            refreshNow()
        }
    }

    /**
     * Closes the open entry after restoring it, then reloads.
     */
    fun restoreContent(item: ContentItem) {
        launchTask("已恢复") {
            checkWriteAccess()
            repository.restoreContent(item.kind, item.id)
            mutableState.value = mutableState.value.copy(selectedContent = null)
            refreshNow()
        }
    }

    /**
     * Also closes the quick note editor before the refresh.
     */
    fun restoreQuickNote(id: String) {
        launchTask("小记已恢复") {
            checkWriteAccess()
            repository.restoreQuickNote(id)
            closeQuickNoteEditor()
            refreshNow()
        }
    }

    /**
     * An empty set returns before a task starts. The message counts the ids requested, not the
     * notes actually restored.
     */
    fun restoreQuickNotes(ids: Set<String>) {
        if (ids.isEmpty()) return
        launchTask("已恢复 ${ids.size} 条小记") {
            checkWriteAccess()
            repository.restoreQuickNotes(ids)
            refreshNow()
        }
    }

    /**
     * Uses launchTask's default loading and write check like the other trash actions.
     */
    fun emptyTrash() {
        launchTask("回收站已清空") {
            checkWriteAccess()
            repository.emptyTrash()
            refreshNow()
        }
    }

    /**
     * The default argument reads the state at call time, so a call without an argument flips the
     * mode. Either way the selection is cleared.
     */
    fun toggleSelectionMode(enabled: Boolean = !mutableState.value.selectionMode) {
        mutableState.value = mutableState.value.copy(
            selectionMode = enabled,
            selectedIds = emptySet(),
        )
    }

    // Selection mode stays on only while at least one item is selected.
    fun toggleContentSelection(item: ContentItem) {
        // Example: selected {a}; tapping a removes it, the set becomes empty and selection mode
        // turns off.
        val selected = mutableState.value.selectedIds.toMutableSet()
        if (!selected.add(item.id)) {
            selected.remove(item.id)
        }
        mutableState.value = mutableState.value.copy(
            selectionMode = selected.isNotEmpty(),
            selectedIds = selected,
        )
    }

    fun clearSelection() {
        mutableState.value = mutableState.value.copy(
            selectionMode = false,
            selectedIds = emptySet(),
        )
    }

    /**
     * Only selected ids whose items are in the loaded list are deleted, one at a time. A failure
     * partway leaves the earlier items deleted and skips clearSelection and the refresh.
     */
    fun batchDelete() {
        launchTask("已移入回收站") {
            checkWriteAccess()
            val selected = mutableState.value.selectedIds
            mutableState.value.content.filter { it.id in selected }.forEach { item ->
                repository.deleteContent(item.kind, item.id)
            }
            clearSelection()
            refreshNow()
        }
    }

    /**
     * Same filter and order as batchDelete, but the removal is permanent.
     */
    fun batchPermanentlyDelete() {
        launchTask("已永久删除") {
            checkWriteAccess()
            val selected = mutableState.value.selectedIds
            mutableState.value.content.filter { it.id in selected }.forEach { item ->
                repository.permanentlyDeleteContent(item.kind, item.id)
            }
            clearSelection()
            refreshNow()
        }
    }

    /**
     * Same filter and order as batchDelete; each item is restored by its kind and id.
     */
    fun batchRestore() {
        launchTask("已恢复") {
            checkWriteAccess()
            val selected = mutableState.value.selectedIds
            mutableState.value.content.filter { it.id in selected }.forEach { item ->
                repository.restoreContent(item.kind, item.id)
            }
            clearSelection()
            refreshNow()
        }
    }

    /**
     * The name is trimmed first, and a blank name returns without starting a task. The folder is
     * created before any item moves, and each item keeps its tags and star.
     */
    fun batchMoveToNewCategory(category: String) {
        val cleanCategory = category.trim()
        if (cleanCategory.isBlank()) return
        launchTask("已新建集目并归集") {
            checkWriteAccess()
            repository.createCategory(cleanCategory)
            val currentSelectedIds = mutableState.value.selectedIds
            val selectedItems = mutableState.value.content.filter { it.id in currentSelectedIds }
            for (item in selectedItems) {
                val updated = repository.updateContentMetadata(item.kind, item.id, cleanCategory, item.tags, item.starred)
                // Each update replaces selectedContent in turn, so after the loop it holds the last
                // item moved.
                mutableState.value = mutableState.value.copy(selectedContent = updated)
            }
            clearSelection()
            refreshNow()
        }
    }

    /**
     * The category is passed as given, so null is handed to updateContentMetadata unchanged.
     */
    fun batchMove(category: String?) {
        launchTask("已批量归集") {
            checkWriteAccess()
            val currentSelectedIds = mutableState.value.selectedIds
            val selectedItems = mutableState.value.content.filter { it.id in currentSelectedIds }
            for (item in selectedItems) {
                val updated = repository.updateContentMetadata(item.kind, item.id, category, item.tags, item.starred)
                mutableState.value = mutableState.value.copy(selectedContent = updated)
            }
            clearSelection()
            refreshNow()
        }
    }

    fun batchAddTags(tags: List<String>) {
        launchTask("已批量添加标签") {
            checkWriteAccess()
            val currentSelectedIds = mutableState.value.selectedIds
            val selectedItems = mutableState.value.content.filter { it.id in currentSelectedIds }
            for (item in selectedItems) {
                // Example: tags [a, b] plus [b, c] give [a, b, b, c], and distinct() stores [a, b,
                // c].
                val newTags = item.tags + tags
                repository.updateContentMetadata(
                    item.kind, item.id, item.category, newTags.distinct(), item.starred,
                )
            }
            clearSelection()
            refreshNow()
        }
    }

    // Reports through onFinished whether appending the reference, the optional
    // annotation and the refresh all succeeded; on failure the error is rethrown.
    fun appendClipReference(
        item: ContentItem,
        noteId: String,
        referenceHtml: String,
        annotation: ClipAnnotationDraft? = null,
        onFinished: ((Boolean) -> Unit)? = null,
    ) {
        // Shows no loading flag. launchTask sets the success message only after the block returns,
        // so it comes after onFinished(true).
        launchTask("已插入笔记", showLoading = false) {
            var ok = false
            try {
                checkWriteAccess()
                repository.appendClipReference(noteId, referenceHtml)
                if (annotation != null) {
                    val updated = repository.annotateClip(
                        item.id,
                        annotation.quote,
                        annotation.note,
                        annotation.color,
                        annotation.position,
                        annotationId = annotation.id,
                    )
                    mutableState.value = mutableState.value.copy(selectedContent = updated)
                }
                refreshNow()
                ok = true
            } finally {
                // Runs on every exit, including a failed write check, so the caller always learns
                // the outcome. The exception still reaches launchTask afterwards.
                onFinished?.invoke(ok)
            }
        }
    }

    // Shows the trial-ended message and aborts the calling write operation.
    private fun checkWriteAccess() {
        // Reads the repository's account snapshot on each call, not the account held in the state.
        if (!repository.account.snapshot().writeAccess) {
            mutableState.value = mutableState.value.copy(message = "试用已结束，请登录并激活账户后继续编辑")
            // This exact text is the marker that launchTask, updateContentMetadata and
            // saveNoteDetached check to tell a denied write from other errors.
            error("write_access_denied")
        }
    }

    /**
     * Closes the open entry and reloads after a short pause, so fast typing leads to one load.
     */
    fun setQuery(query: String) {
        mutableState.value = mutableState.value.copy(
            query = query,
            selectedContent = null,
        )
        refreshDebounced()
    }

    /**
     * These single-filter setters keep contentRequestId. A load running under the old filter is
     * still dropped, because matchesContentRequest also compares the filter fields.
     */
    fun setContentKind(kind: ContentKind?) {
        mutableState.value = mutableState.value.copy(
            contentKind = kind,
            selectedContent = null,
        )
        refresh()
    }

    fun setCategoryFilter(value: String?) {
        mutableState.value = mutableState.value.copy(
            categoryFilter = value,
            selectedContent = null,
        )
        refresh()
    }

    fun setTagFilter(value: String?) {
        mutableState.value = mutableState.value.copy(
            tagFilter = value,
            selectedContent = null,
        )
        refresh()
    }

    fun setStarredOnly(value: Boolean) {
        mutableState.value = mutableState.value.copy(
            starredOnly = value,
            selectedContent = null,
        )
        refresh()
    }

    fun setContentSort(value: ContentSort) {
        mutableState.value = mutableState.value.copy(
            contentSort = value,
            selectedContent = null,
        )
        refresh()
    }

    /**
     * The quick note list is emptied first, so stale items are not shown under the new sort while
     * it reloads.
     */
    fun setQuickNoteSort(value: ContentSort) {
        mutableState.value = mutableState.value.copy(
            quickNotes = emptyList(),
            quickNoteSort = value,
        )
        refresh()
    }

    fun setQuickNoteTagFilter(tags: List<String>) {
        mutableState.value = mutableState.value.copy(
            quickNotes = emptyList(),
            quickNoteTagFilter = tags,
        )
        refresh()
    }

    /**
     * Example: filter [x, y] with tag y gives [x]; tag z gives [x, y, z].
     */
    fun toggleQuickNoteTagFilter(tag: String) {
        val current = mutableState.value.quickNoteTagFilter
        setQuickNoteTagFilter(if (tag in current) current - tag else current + tag)
    }

    /**
     * Back to the defaults: sort UPDATED and no tags.
     */
    fun clearQuickNoteFilters() {
        mutableState.value = mutableState.value.copy(
            quickNotes = emptyList(),
            quickNoteSort = ContentSort.UPDATED,
            quickNoteTagFilter = emptyList(),
        )
        refresh()
    }

    fun applyQuickNoteFilters(tags: List<String>, sort: ContentSort) {
        mutableState.value = mutableState.value.copy(
            quickNotes = emptyList(),
            quickNoteSort = sort,
            quickNoteTagFilter = tags,
        )
        refresh()
    }

    /**
     * Keeps the current content list, since it sets no content field, but marks it refreshing
     * under a new request id. Any load under the old id is then dropped.
     */
    fun openCollection(category: String? = null, starredOnly: Boolean = false, trashOnly: Boolean = false) {
        val requestId = mutableState.value.contentRequestId + 1
        mutableState.value = mutableState.value.copy(
            section = MainSection.COLLECTIONS,
            query = "",
            searchExpanded = false,
            contentKind = null,
            contentRefreshing = true,
            contentRequestId = requestId,
            categoryFilter = category,
            assignmentFilter = ContentAssignmentFilter.ALL,
            tagFilter = null,
            starredOnly = starredOnly,
            trashOnly = trashOnly,
            contentSort = ContentSort.UPDATED,
            selectedContent = null,
            selectionMode = false,
            selectedIds = emptySet(),
        )
        refresh()
    }

    /**
     * Does not use launchTask: no loading flag and no success message, only an error message on
     * failure. A denied write shows the read-only text.
     */
    fun updateContentMetadata(
        item: ContentItem,
        category: String?,
        tags: List<String>,
        starred: Boolean,
    ) {
        viewModelScope.launch {
            runCatching {
                checkWriteAccess()
                val result = repository.updateContentMetadata(
                    item.kind,
                    item.id,
                    category,
                    tags,
                    starred,
                )
                mutableState.value = mutableState.value.copy(selectedContent = result)
                // The new item is selected before the refresh, so refreshNow reloads the same
                // entry.
                refreshNow()
            }.onFailure { error ->
                mutableState.value = mutableState.value.copy(
                    message = when (error.message) {
                        "write_access_denied" -> "试用已结束，当前为只读模式"
                        else -> error.message ?: "内容信息更新失败"
                    },
                )
            }
        }
    }

    /**
     * Flips only the star; the folder and tags are sent back unchanged.
     */
    fun toggleContentStar(item: ContentItem) {
        updateContentMetadata(
            item = item,
            category = item.category,
            tags = item.tags,
            starred = !item.starred,
        )
    }

    /**
     * Write access is checked by launchTask's default requiresWrite.
     */
    fun deleteContent(item: ContentItem) {
        launchTask("内容已移入回收站") {
            repository.deleteContent(item.kind, item.id)
            mutableState.value = mutableState.value.copy(selectedContent = null)
            refreshNow()
        }
    }

    fun permanentlyDeleteContent(item: ContentItem) {
        launchTask("内容已永久删除") {
            repository.permanentlyDeleteContent(item.kind, item.id)
            mutableState.value = mutableState.value.copy(
                selectedContent = null,
            )
            refreshNow()
        }
    }

    /**
     * Passes requiresWrite false, so a blank note can be removed even when editing is locked.
     * selectedContentLoading is also cleared.
     */
    fun discardBlankNewNote(item: ContentItem) {
        launchTask(
            "空白笔记已删除",
            false,
        ) {
            repository.permanentlyDeleteContent(item.kind, item.id)
            mutableState.value = mutableState.value.copy(
                selectedContent = null,
                selectedContentLoading = false,
            )
            refreshNow()
        }
    }

    /**
     * Guards against a second page load running at the same time and against loading past the end.
     * The flag is set synchronously, before the coroutine starts.
     */
    fun loadMoreContent() {
        val snapshot = mutableState.value
        if (
            !isContentSection(snapshot.section) ||
            snapshot.loadingMoreContent ||
            !snapshot.contentHasMore
        ) {
            return
        }
        mutableState.value = snapshot.copy(loadingMoreContent = true)
        viewModelScope.launch {
            runCatching {
                // The offset is the number of items already shown. Example: 50 loaded gives offset
                // 50, which asks for items 51 to 100.
                repository.loadContent(
                    query = snapshot.query,
                    kind = snapshot.contentKind,
                    offset = snapshot.content.size,
                    limit = 50,
                    category = snapshot.categoryFilter,
                    tag = snapshot.tagFilter,
                    starredOnly = snapshot.starredOnly,
                    sort = snapshot.contentSort,
                    trashOnly = snapshot.trashOnly,
                    groupedOnly = snapshot.assignmentFilter == ContentAssignmentFilter.GROUPED,
                )
            }.onSuccess { page ->
                val currentNow = mutableState.value
                // Drop the page if the content filters changed while it was loading.
                if (matchesContentRequest(currentNow, snapshot)) {
                    // Merges by kind and id and keeps the first occurrence, so an item that
                    // shifted between pages appears once.
                    val seen = mutableSetOf<String>()
                    val merged = (currentNow.content + page.items).mapNotNull { item ->
                        val key = "${item.kind}:${item.id}"
                        if (seen.add(key)) item else null
                    }
                    mutableState.value = currentNow.copy(
                        content = merged,
                        contentTotal = page.total,
                        contentHasMore = page.hasMore,
                        loadingMoreContent = false,
                    )
                } else {
                    // Only the loading flag is cleared; the newer request fills the list itself.
                    mutableState.value = currentNow.copy(loadingMoreContent = false)
                }
            }.onFailure {
                mutableState.value = mutableState.value.copy(
                    loadingMoreContent = false,
                )
            }
        }
    }

    /**
     * Same guard and merge pattern as loadMoreContent, for the quick note list.
     */
    fun loadMoreQuickNotes() {
        val snapshot = mutableState.value
        if (
            snapshot.section != MainSection.QUICK_NOTES ||
            snapshot.loadingMoreQuickNotes ||
            !snapshot.quickNotesHasMore
        ) {
            return
        }
        mutableState.value = snapshot.copy(loadingMoreQuickNotes = true)
        viewModelScope.launch {
            runCatching {
                repository.loadQuickNotes(
                    query = snapshot.query,
                    offset = snapshot.quickNotes.size,
                    limit = QUICK_NOTE_PAGE_SIZE,
                    sort = snapshot.quickNoteSort,
                    tags = snapshot.quickNoteTagFilter,
                )
            }.onSuccess { page ->
                val currentNow = mutableState.value
                // Drop the page if the quick note filters changed while it was loading.
                if (
                    currentNow.section == MainSection.QUICK_NOTES &&
                    currentNow.query == snapshot.query &&
                    currentNow.quickNoteSort == snapshot.quickNoteSort &&
                    currentNow.quickNoteTagFilter == snapshot.quickNoteTagFilter
                ) {
                    val seen = mutableSetOf<String>()
                    // Quick notes are merged by id alone.
                    val merged = (currentNow.quickNotes + page.items).filter { note ->
                        seen.add(note.id)
                    }
                    mutableState.value = currentNow.copy(
                        quickNotes = merged,
                        quickNotesTotal = page.total,
                        quickNotesHasMore = page.hasMore,
                        loadingMoreQuickNotes = false,
                    )
                } else {
                    mutableState.value = currentNow.copy(loadingMoreQuickNotes = false)
                }
            }.onFailure {
                mutableState.value = mutableState.value.copy(
                    loadingMoreQuickNotes = false,
                )
            }
        }
    }

    /**
     * A null item closes the entry and bumps the counter, so a load in flight is discarded.
     */
    fun selectContent(item: ContentItem?) {
        if (item == null) {
            contentSelectionOperation += 1
            mutableState.value = mutableState.value.copy(
                selectedContent = null,
                selectedContentLoading = false,
                referenceReturnContent = null,
            )
            return
        }
        // Example: two fast taps give operations 3 and 4. If the first load finishes last, its 3
        // no longer matches 4, so it is dropped.
        val selectionOperation = ++contentSelectionOperation
        // Captured so that a list request started meanwhile also discards this load.
        val requestId = mutableState.value.contentRequestId
        mutableState.value = mutableState.value.copy(
            selectedContentLoading = true,
        )
        viewModelScope.launch {
            // Loads the full entry from the repository instead of using the list item passed in.
            val content = repository.loadContentItem(item.kind, item.id)
            val current = mutableState.value
            // 加载期间若已有新的请求或新的选择，丢弃此次结果。
            if (current.contentRequestId != requestId || selectionOperation != contentSelectionOperation) return@launch
            mutableState.value = current.copy(
                selectedContent = content,
                selectedContentLoading = false,
                referenceReturnContent = null,
            )
        }
    }

    /**
     * The state is captured before loading, so the return target is the entry open at the tap, and
     * only if it is a note.
     */
    fun openClipReference(clipId: String) {
        val current = mutableState.value
        viewModelScope.launch {
            val referencedClip = repository.loadActiveClipReference(clipId)
            if (referencedClip == null) {
                mutableState.value = mutableState.value.copy(message = "来源剪藏不存在或已移入回收站")
                return@launch
            }
            mutableState.value = mutableState.value.copy(
                selectedContent = referencedClip,
                referenceReturnContent = current.selectedContent?.takeIf { it.kind == ContentKind.NOTE },
            )
        }
    }

    /**
     * With a return target, it reloads that note by kind and id; otherwise it simply closes the
     * entry.
     */
    fun navigateBackFromContent() {
        val current = mutableState.value
        val backTarget = current.referenceReturnContent
        if (backTarget == null) {
            mutableState.value = current.copy(selectedContent = null, referenceReturnContent = null)
            return
        }
        viewModelScope.launch {
            // The reloaded note replaces the clip, and the return target is cleared so a second
            // back press closes.
            val restored = repository.loadContentItem(backTarget.kind, backTarget.id)
            mutableState.value = mutableState.value.copy(
                selectedContent = restored, referenceReturnContent = null,
            )
        }
    }

    // ── 快速笔记 ──

    fun openQuickNote(note: QuickNote? = null) {
        // A null note starts a new one. The tag cloud loads separately, and a load failure gives
        // an empty cloud.
        mutableState.value = mutableState.value.copy(
            editingQuickNote = note,
            creatingQuickNote = note == null,
        )
        viewModelScope.launch {
            val tags = runCatching { repository.quickNoteTagCloud() }.getOrElse { emptyList() }
            // Reads the state afresh so the editor fields set above are kept. Once the editor has
            // closed, a save's refresh has written a newer cloud, so this one is dropped.
            if (mutableState.value.creatingQuickNote || mutableState.value.editingQuickNote != null) {
                mutableState.value = mutableState.value.copy(quickNoteTagCloud = tags)
            }
        }
    }

    fun closeQuickNoteEditor() {
        mutableState.value = mutableState.value.copy(
            editingQuickNote = null,
            creatingQuickNote = false,
        )
    }

    /**
     * The write check is launchTask's default. On success the editor closes and the list is
     * pointed at the saved note.
     */
    fun saveQuickNote(
        id: String?,
        content: String,
        pinned: Boolean,
        tags: List<String>?,
        contentHtml: String?
    ) = launchTask("小记已保存") {
        val saved = repository.saveQuickNote(id, content, pinned, contentHtml, tags)
        closeQuickNoteEditor()
        mutableState.value = mutableState.value.copy(
            quickNoteScrollTarget = saved.id,
            quickNoteScrollToken = mutableState.value.quickNoteScrollToken + 1L
        )
        refreshNow()
        Unit
    }

    /**
     * The returned note replaces editingQuickNote, so an open editor shows the new pin state.
     */
    fun setQuickNotePinned(id: String, pinned: Boolean) {
        // Pin toggles run without a success message.
        launchTask(null) {
            val updated = repository.setQuickNotePinned(id, pinned)
            mutableState.value = mutableState.value.copy(editingQuickNote = updated)
            refreshNow()
            Unit
        }
    }

    /**
     * Ends in the notes section with the new note open and the quick note editor field cleared.
     */
    fun convertQuickNoteToNote(
        id: String?,
        content: String,
        pinned: Boolean,
        tags: List<String>? = null,
        contentHtml: String? = null
    ) = launchTask("已转为笔记，原小记已移入回收站") {
        val note = repository.convertQuickNoteToNote(id, content, pinned, contentHtml, tags)
        // Uses the two-argument resetBrowseStateFor, so the browse state is reset before the new
        // note is selected.
        mutableState.value = resetBrowseStateFor(mutableState.value, MainSection.NOTES).copy(
            selectedContent = note,
            editingQuickNote = null,
        )
        refreshNow()
    }

    /**
     * Closes the editor before the refresh, as restore and permanent delete do.
     */
    fun deleteQuickNote(id: String) = launchTask("小记已移入回收站") {
        repository.deleteQuickNote(id)
        closeQuickNoteEditor()
        refreshNow()
    }

    /**
     * An empty set returns before a task starts. The message counts the ids given.
     */
    fun deleteQuickNotes(ids: Set<String>) {
        if (ids.isEmpty()) return
        launchTask("已移入回收站 ${ids.size} 条小记") {
            checkWriteAccess()
            repository.deleteQuickNotes(ids)
            refreshNow()
        }
    }

    /**
     * Permanent removal of one note, with the editor closed before the lists reload.
     */
    fun permanentlyDeleteQuickNote(id: String) = launchTask("小记已永久删除") {
        checkWriteAccess()
        repository.permanentlyDeleteQuickNote(id)
        closeQuickNoteEditor()
        refreshNow()
    }

    /**
     * Same shape as deleteQuickNotes, but permanent.
     */
    fun permanentlyDeleteQuickNotes(ids: Set<String>) {
        if (ids.isEmpty()) return
        launchTask("已永久删除 ${ids.size} 条小记") {
            checkWriteAccess()
            repository.permanentlyDeleteQuickNotes(ids)
            refreshNow()
        }
    }

    /**
     * Refused while a clip or reclip is running.
     */
    fun openClipDialog() {
        if (mutableState.value.clipLoading || mutableState.value.reclipLoading) return
        mutableState.value = mutableState.value.copy(
            clipDialogOpen = true,
            clipError = null
        )
    }

    /**
     * clipOperation is bumped first, so any later writes from the running clip are skipped even if
     * it keeps running past the cancel.
     */
    fun closeClipDialog() {
        clipOperation += 1
        clipJob?.cancel()
        clipJob = null
        mutableState.value = mutableState.value.copy(
            clipDialogOpen = false,
            clipLoading = false,
            clipError = null,
            clipChallengeUrl = null
        )
    }

    /**
     * Clears the challenge without retrying; the clip dialog state is left as it is.
     */
    fun dismissClipChallenge() {
        mutableState.value = mutableState.value.copy(
            clipError = null,
            clipChallengeUrl = null
        )
    }

    /**
     * Retries the clip with the challenge page's URL. With no pending challenge it returns at
     * once.
     */
    fun continueAfterClipChallenge() {
        val challengeUrl = mutableState.value.clipChallengeUrl ?: return
        mutableState.value = mutableState.value.copy(
            clipError = null,
            clipChallengeUrl = null
        )
        clipUrl(challengeUrl)
    }

    fun clipUrl(url: String) {
        // An invalid URL only sets clipError and leaves the dialog open.
        val normalized = runCatching { ArticleClipper.normalizeUrl(url) }.getOrElse {
            mutableState.value = mutableState.value.copy(
                clipError = "请输入有效的 http 或 https 链接"
            )
            return
        }
        // Checked after validation, so bad input shows the URL error even while busy.
        if (mutableState.value.clipLoading || mutableState.value.reclipLoading) return
        // The landing section is chosen from the section shown at the tap.
        val section = clipLandingSection(mutableState.value.section)
        // Example: clipOperation 4 becomes 5. If the dialog is closed meanwhile, it becomes 6 and
        // this job's writes are skipped.
        val operation = clipOperation + 1
        clipOperation = operation
        clipJob = viewModelScope.launch {
            logDiagnostic("info", "clip_started", "开始剪藏", mapOf("url" to normalized))
            mutableState.value = mutableState.value.copy(
                clipDialogOpen = false,
                clipLoading = true,
                clipError = null,
                clipChallengeUrl = null
            )
            try {
                val clip = repository.clipUrl(normalized)
                // A result that arrives after a newer clip or a close is dropped.
                if (operation != clipOperation) return@launch
                if (!clip.alreadyExists) {
                    // Reads the saved clip back on IO as a full content item, so it can be opened
                    // right away.
                    val selected = withContext(Dispatchers.IO) { clipSelected(clip) }
                    mutableState.value = resetBrowseStateFor(mutableState.value, section).copy(
                        selectedContent = selected,
                        clipDialogOpen = false,
                        clipLoading = false,
                        clipError = null,
                        message = "剪藏已保存到未归集"
                    )
                    // Reloads the landing section's lists so the new clip appears in them.
                    refreshNow()
                } else {
                    mutableState.value = mutableState.value.copy(
                        clipLoading = false,
                        clipError = "该剪藏已存在",
                        message = "该剪藏已存在"
                    )
                }
            } catch (error: CancellationException) {
                // A cancelled clip ends quietly; the job is released below.
            } catch (error: SecurityChallengeRequired) {
                if (operation == clipOperation) {
                    mutableState.value = mutableState.value.copy(
                        clipLoading = false,
                        clipError = "请在验证页面完成安全校验，然后点击继续剪藏",
                        clipChallengeUrl = error.pageUrl
                    )
                }
            } catch (e: Throwable) {
                // Logged even when a newer clip has taken over; only the state write depends on
                // the operation check.
                logDiagnostic("error", "clip_failed", e.message ?: "剪藏失败", mapOf("url" to normalized, "stack" to e.stackTraceToString()))
                if (operation == clipOperation) mutableState.value = mutableState.value.copy(
                    clipDialogOpen = false,
                    clipLoading = false,
                    clipError = e.message ?: "剪藏失败，请稍后重试",
                    message = e.message ?: "剪藏失败，请稍后重试"
                )
            } finally {
                // Clears the field only if it still belongs to this job.
                if (operation == clipOperation) clipJob = null
            }
        }
    }

    private fun clipSelected(result: ClipSaveResult): ContentItem? = repository.contentItem(ContentKind.CLIP, result.clip.id)

    /**
     * Refused while anything else is loading or a prompt is open, so at most one reclip waits at a
     * time.
     */
    fun reclip(id: String) {
        val current = mutableState.value
        if (current.loading || current.clipLoading || current.reclipLoading || current.reclipPrompt != null) {
            return
        }

        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                reclipLoading = true,
                reclipPrompt = null,
                message = null
            )
            try {
                val prepared = repository.prepareReclip(id)
                // A change that is not significant is applied without asking.
                if (!prepared.assessment.significant) {
                    applyPreparedReclip(prepared)
                    return@launch
                }
                // A significant change needs the user's confirmation before it replaces the clip.
                pendingReclip = prepared
                mutableState.value = mutableState.value.copy(
                    reclipLoading = false,
                    reclipPrompt = ReclipPrompt(
                        clipId = id,
                        reason = prepared.assessment.reason ?: ClipChangeReason.LARGE_CHANGE,
                        oldTextLength = prepared.assessment.oldTextLength,
                        newTextLength = prepared.assessment.newTextLength,
                        similarity = prepared.assessment.similarity
                    )
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                pendingReclip = null
                val message = cause.message ?: "重新抓取失败，请稍后重试"
                // Messages that mean the page has no article text become an EMPTY prompt.
                // Confirming it fetches again instead of ending with an error.
                if (isNoContentReclipMessage(message)) {
                    mutableState.value = mutableState.value.copy(
                        reclipLoading = false,
                        reclipPrompt = ReclipPrompt(
                            clipId = id,
                            reason = ClipChangeReason.EMPTY
                        )
                    )
                } else {
                    mutableState.value = mutableState.value.copy(
                        reclipLoading = false,
                        message = message
                    )
                }
            }
        }
    }

    /**
     * For EMPTY, confirming fetches again from scratch; otherwise it applies the stored result. A
     * missing stored result is handled like a cancel.
     */
    fun confirmReclip() {
        val prompt = mutableState.value.reclipPrompt ?: return
        if (prompt.reason == ClipChangeReason.EMPTY) {
            pendingReclip = null
            mutableState.value = mutableState.value.copy(
                reclipPrompt = null
            )
            reclip(prompt.clipId)
            return
        }

        // pendingReclip is cleared before the coroutine starts, so a second confirm finds no
        // prompt and returns.
        val prepared = pendingReclip
        if (prepared == null) {
            cancelReclip()
            return
        }

        pendingReclip = null
        mutableState.value = mutableState.value.copy(
            reclipLoading = true,
            reclipPrompt = null,
            message = null
        )
        viewModelScope.launch {
            try {
                applyPreparedReclip(prepared)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                mutableState.value = mutableState.value.copy(
                    reclipLoading = false,
                    message = cause.message ?: "重新抓取失败，已保留原剪藏"
                )
            }
        }
    }

    /**
     * The prepared result is discarded in the repository only after the state has already been
     * reset.
     */
    fun cancelReclip() {
        val prepared = pendingReclip
        pendingReclip = null
        mutableState.value = mutableState.value.copy(
            reclipLoading = false,
            reclipPrompt = null,
            message = "已保留原剪藏，没有覆盖现有内容"
        )
        if (prepared != null) {
            viewModelScope.launch {
                repository.discardPreparedReclip(prepared)
            }
        }
    }

    /**
     * Called from reclip for small changes and from confirmReclip. It clears reclipLoading itself
     * on success; on failure its callers clear it.
     */
    private suspend fun applyPreparedReclip(prepared: PreparedReclip) {
        val updated = repository.applyReclip(prepared)
        val current = mutableState.value
        val selected = current.selectedContent
        // Show the re-clipped item if it is the clip currently open.
        mutableState.value = current.copy(
            selectedContent = if (selected?.kind != ContentKind.CLIP || selected.id != updated.id) selected else updated
        )
        // Reloads the lists after the open entry is replaced, so refreshNow reloads the updated
        // clip.
        refreshNow()
        mutableState.value = mutableState.value.copy(
            reclipLoading = false,
            message = "正文已重新抓取"
        )
    }

    /**
     * Matches by substring in the repository's error message.
     */
    private fun isNoContentReclipMessage(message: String): Boolean {
        return listOf("未识别到有效文章正文", "登录页", "列表页", "不支持剪藏", "页面可能需要登录").any {
            message.contains(it)
        }
    }

    /**
     * Reads the config back after saving, so the state shows what storage holds. Auto sync is
     * queued only when the config changed and a baseline exists; re-saving the same config queues
     * nothing.
     */
    fun saveWebDavConfig(config: WebDavConfig) {
        val previousConfig = repository.webDavSync.config()
        repository.webDavSync.saveConfig(config)
        val savedConfig = repository.webDavSync.config()
        val cloudReady = repository.webDavSync.baselineReady()
        val message = if (cloudReady) {
            "WebDAV 设置已保存"
        } else {
            "WebDAV 设置已保存，请先选择上传到云端或从云端恢复"
        }
        val failureCounts = repository.webDavSync.packetFailureCounts()
        mutableState.value = mutableState.value.copy(
            webDavConfig = savedConfig,
            autoSyncEnabled = repository.webDavSync.autoSyncEnabled(),
            webDavMessage = message,
            webDavFailedPackets = failureCounts.failed,
            webDavQuarantinedPackets = failureCounts.quarantined
        )
        AutoSyncScheduler.configure(getApplication())
        if (previousConfig != config && cloudReady) {
            // The delay is in seconds (1800 is used elsewhere for thirty minutes), so this queues
            // a sync in ten seconds.
            AutoSyncScheduler.enqueueSoon(getApplication(), 10L)
        }
    }

    /**
     * Two refusals, checked in order: the account lacks sync access, then no baseline exists. Each
     * stores false and reconfigures the scheduler, so a schedule that was on is turned off.
     */
    fun setAutoSyncEnabled(enabled: Boolean) {
        if (enabled && !effectiveAccountSyncAccess(repository.account.snapshot())) {
            repository.webDavSync.setAutoSyncEnabled(false)
            val message = "当前权益不允许自动同步；仍可从云端恢复数据"
            mutableState.value = mutableState.value.copy(
                autoSyncEnabled = false,
                webDavMessage = message,
            )
            AutoSyncScheduler.configure(getApplication())
            return
        }
        if (enabled && !repository.webDavSync.baselineReady()) {
            repository.webDavSync.setAutoSyncEnabled(false)
            val message = "请先选择上传到云端或从云端恢复，建立同步基线后才能开启自动同步"
            mutableState.value = mutableState.value.copy(
                autoSyncEnabled = false,
                webDavMessage = message,
            )
            AutoSyncScheduler.configure(getApplication())
            return
        }
        repository.webDavSync.setAutoSyncEnabled(enabled)
        // The stored value is read back, and it decides the message and the state.
        val enabledNow = repository.webDavSync.autoSyncEnabled()
        val message = if (enabledNow) "后台自动同步已开启" else "后台自动同步已关闭"
        mutableState.value = mutableState.value.copy(
            autoSyncEnabled = enabledNow,
            webDavMessage = message,
        )
        AutoSyncScheduler.configure(getApplication())
        if (enabledNow) {
            AutoSyncScheduler.enqueueSoon(getApplication(), 10L)
        }
    }

    /**
     * Does nothing without sync access or with auto sync off, and reports nothing to the UI.
     */
    fun syncWebDavInForeground(force: Boolean = false) {
        if (!effectiveAccountSyncAccess(repository.account.snapshot()) ||
            !repository.webDavSync.autoSyncEnabled()
        ) {
            return
        }
        viewModelScope.launch {
            syncWebDavInForegroundInternal(force)
        }
    }

    private suspend fun syncWebDavInForegroundInternal(force: Boolean) {
        // A forced sync is skipped when the last sync finished less than 30 seconds ago
        if (force && System.currentTimeMillis() - repository.webDavSync.lastSyncAt() < 30000L) return
        runCatching {
            // A forced sync runs syncIfIdle and counts any non-null result as done. Otherwise the
            // Boolean from syncIfRemoteChanged decides whether to log.
            if (force) repository.webDavSync.syncIfIdle() != null else repository.webDavSync.syncIfRemoteChanged()
        }.onSuccess {
            if (it) logDiagnostic("info", "foreground_sync_completed", "前台快速同步已完成")
        }.onFailure { error ->
            if (error is SnapshotRestoreConfirmationRequired) {
                // A prompt raised by sync is not a manual restore, so confirming it reruns sync
                // with overwrite allowed.
                pendingManualSnapshotRestore = false
                mutableState.value = mutableState.value.copy(
                    snapshotRestorePrompt = SnapshotRestorePrompt(snapshotPublishedAt = error.snapshotPublishedAt),
                    webDavMessage = "远端快照将覆盖本地内容，请确认后继续",
                    message = "检测到远端完整快照，需要确认是否覆盖本地内容",
                )
            } else {
                logDiagnostic("warn", "foreground_sync_failed", error.message ?: "前台同步失败", mapOf("stack" to error.stackTraceToString()))
            }
        }
    }

    /**
     * Clears the manual restore flag, so a snapshot prompt raised by this sync is confirmed
     * through sync.
     */
    fun syncWebDav() {
        if (!effectiveAccountSyncAccess(repository.account.snapshot())) {
            mutableState.value = mutableState.value.copy(
                webDavMessage = "当前权益不允许同步；仍可手动从云端恢复",
            )
            return
        }
        pendingManualSnapshotRestore = false
        launchWebDavSync(allowSnapshotOverwrite = false)
    }

    /**
     * Refused while a sync runs (either flag). The counts are refreshed before the new sync, so
     * the UI shows the requeued packets at once.
     */
    fun retryWebDavQuarantine() {
        if (mutableState.value.syncRunning || mutableState.value.syncStep != null) return
        val affected = repository.webDavSync.retryFailedPackets()
        if (affected <= 0) {
            val message = "当前没有需要重新检查的失败或隔离变更包"
            mutableState.value = mutableState.value.copy(
                webDavMessage = message,
            )
            return
        }
        val failureCounts = repository.webDavSync.packetFailureCounts()
        mutableState.value = mutableState.value.copy(
            webDavMessage = "已重新排队 $affected 个失败或隔离变更包，正在重新检查",
            webDavFailedPackets = failureCounts.failed,
            webDavQuarantinedPackets = failureCounts.quarantined
        )
        pendingManualSnapshotRestore = false
        launchWebDavSync(allowSnapshotOverwrite = false)
    }

    /**
     * Same flow as retryWebDavQuarantine, using ignoreQuarantinedPackets for the count.
     */
    fun ignoreWebDavQuarantine() {
        if (mutableState.value.syncRunning || mutableState.value.syncStep != null) return
        val affected = repository.webDavSync.ignoreQuarantinedPackets()
        if (affected <= 0) {
            val message = "当前没有可以忽略的隔离变更包"
            mutableState.value = mutableState.value.copy(
                webDavMessage = message,
            )
            return
        }
        val failureCounts = repository.webDavSync.packetFailureCounts()
        mutableState.value = mutableState.value.copy(
            webDavMessage = "已忽略 $affected 个隔离变更包，正在重新同步",
            webDavFailedPackets = failureCounts.failed,
            webDavQuarantinedPackets = failureCounts.quarantined
        )
        pendingManualSnapshotRestore = false
        launchWebDavSync(allowSnapshotOverwrite = false)
    }
    /**
     * Uses syncRunning as a busy flag, so the quarantine actions and a second cleanup are blocked
     * while the check runs.
     */
    fun cleanupWebDavUnavailableAssets() {
        if (mutableState.value.syncRunning || mutableState.value.syncStep != null) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                syncRunning = true,
                webDavMessage = "\u6b63\u5728\u6838\u5bf9\u4e91\u7aef\u56fe\u7247\u8d44\u6e90",
            )
            // On success the unavailable count drops by the number removed but stays at zero or
            // above. Example: 5 shown and 7 removed gives 0.
            runCatching { repository.webDavSync.cleanupUnavailableAssets() }
                .onSuccess { removed ->
                    val remaining = (mutableState.value.webDavUnavailableAssets - removed).coerceAtLeast(0)
                    val message = if (removed > 0) {
                        "\u5df2\u6e05\u7406 $removed \u4e2a\u786e\u8ba4\u5931\u6548\u7684\u56fe\u7247\u5f15\u7528\uff1b\u5176\u4f59\u56fe\u7247\u4fdd\u6301\u4e0d\u53d8"
                    } else {
                        "\u6ca1\u6709\u53d1\u73b0\u53ef\u4ee5\u5b89\u5168\u6e05\u7406\u7684\u5931\u6548\u56fe\u7247\uff0c\u5f15\u7528\u4fdd\u6301\u4e0d\u53d8"
                    }
                    logDiagnostic(
                        "warn",
                        "webdav_assets_cleanup_completed",
                        message,
                        mapOf("removed" to removed),
                    )
                    // Reloads the lists before the message, so the entries that changed are
                    // already shown.
                    refreshNow()
                    mutableState.value = mutableState.value.copy(
                        webDavMessage = message,
                        webDavUnavailableAssets = remaining,
                    )
                }
                .onFailure { error ->
                    val message = error.message ?: "\u6838\u5bf9\u5931\u6548\u56fe\u7247\u5931\u8d25"
                    logDiagnostic(
                        "error",
                        "webdav_assets_cleanup_failed",
                        message,
                        mapOf("stack" to error.stackTraceToString()),
                    )
                    mutableState.value = mutableState.value.copy(
                        webDavMessage = message,
                    )
                }
            // Cleared on both paths.
            mutableState.value = mutableState.value.copy(
                syncRunning = false,
            )
        }
    }

    /**
     * Needs push access, not sync access. It runs without a refresh afterwards.
     */
    fun uploadWebDavSnapshot() {
        if (!repository.account.snapshot().effectiveAccountPushAccess()) {
            mutableState.value = mutableState.value.copy(
                webDavMessage = "\u5f53\u524d\u6743\u76ca\u4e0d\u5141\u8bb8\u4e0a\u4f20\u5230\u4e91\u7aef\uff1b\u4ecd\u53ef\u4ece\u4e91\u7aef\u6062\u590d\u548c\u5bfc\u51fa\u672c\u5730\u6570\u636e",
            )
            return
        }
        pendingManualSnapshotRestore = false
        launchWebDavSnapshotOperation(
            "snapshot_upload_started",
            "\u6b63\u5728\u4e0a\u4f20\u5b8c\u6574\u6570\u636e\u5feb\u7167",
            "\u4e0a\u4f20\u5feb\u7167\u5931\u8d25",
            false,
        ) { repository.webDavSync.uploadSnapshot() }
    }

    /**
     * Only opens the confirmation prompt, with 0L as its time. Nothing is restored until
     * confirmWebDavSnapshotRestore.
     */
    fun restoreWebDavSnapshot() {
        pendingManualSnapshotRestore = true
        mutableState.value = mutableState.value.copy(
            webDavMessage = "\u8bf7\u786e\u8ba4\u662f\u5426\u7528\u4e91\u7aef\u5feb\u7167\u8986\u76d6\u672c\u673a\u6570\u636e",
            snapshotRestorePrompt = SnapshotRestorePrompt(0L),
        )
    }

    /**
     * The manual flag decides the path: a manual request restores the snapshot directly, while a
     * prompt raised by sync reruns sync with overwrite allowed. The prompt is cleared, so a
     * repeated tap returns at the first line.
     */
    fun confirmWebDavSnapshotRestore() {
        val snapshotRestorePrompt = mutableState.value.snapshotRestorePrompt ?: return
        val manualRestore = pendingManualSnapshotRestore
        pendingManualSnapshotRestore = false
        mutableState.value = mutableState.value.copy(
            webDavMessage = "\u6b63\u5728\u6062\u590d\u4e91\u7aef\u5feb\u7167",
            snapshotRestorePrompt = null,
        )
        logDiagnostic(
            "warn",
            "snapshot_restore_confirmed",
            "\u7528\u6237\u786e\u8ba4\u4ece\u4e91\u7aef\u6062\u590d\u5feb\u7167",
            mapOf("snapshotPublishedAt" to snapshotRestorePrompt.snapshotPublishedAt),
        )
        if (manualRestore) {
            launchWebDavSnapshotOperation(
                "snapshot_restore_started",
                "\u6b63\u5728\u4ece\u4e91\u7aef\u6062\u590d\u5feb\u7167",
                "\u4ece\u4e91\u7aef\u6062\u590d\u5931\u8d25",
                true,
            ) { repository.webDavSync.restoreSnapshot() }
        } else {
            launchWebDavSync(allowSnapshotOverwrite = true)
        }
    }

    /**
     * Clears the manual flag too, so a later sync prompt is not mistaken for a manual restore.
     */
    fun cancelWebDavSnapshotRestore() {
        pendingManualSnapshotRestore = false
        mutableState.value = mutableState.value.copy(
            webDavMessage = "\u5df2\u53d6\u6d88\u4ece\u4e91\u7aef\u6062\u590d\uff0c\u672c\u5730\u5185\u5bb9\u672a\u4fee\u6539",
            snapshotRestorePrompt = null,
        )
    }

    // Runs one WebDAV snapshot operation under a timeout, logs its outcome and updates the UI state.
    // Failures that look like rate limiting (503/429) schedule an automatic retry.
    private fun launchWebDavSnapshotOperation(
        logEvent: String,
        startMessage: String,
        failureFallback: String,
        refreshAfter: Boolean,
        operation: suspend () -> SyncResult,
    ) {
        viewModelScope.launch {
            logDiagnostic(level = "info", event = logEvent, message = startMessage)
            // Resets the unavailable asset count at the start; the result sets it again.
            mutableState.value = mutableState.value.copy(
                syncRunning = true,
                message = startMessage,
                webDavMessage = startMessage,
                webDavUnavailableAssets = 0,
            )
            runCatching {
                // 每个快照操作最长 10 分钟，超时即视为失败。
                val result = withTimeoutOrNull(600_000L) { operation() } ?: error("快照操作超时，请稍后重试")
                result
            }.onSuccess { result ->
                if (result.ok) {
                    // A complete operation cancels any auto sync still queued.
                    AutoSyncScheduler.cancelSoon(getApplication())
                    if (refreshAfter) {
                        // Only the restore asks for this, since it changes local data.
                        refreshNow()
                    }
                    logDiagnostic(level = "info", event = "${logEvent}_succeeded", message = result.message)
                } else {
                    logDiagnostic(level = "warn", event = "${logEvent}_incomplete", message = result.message)
                }
                val counts = repository.webDavSync.packetFailureCounts()
                mutableState.value = mutableState.value.copy(
                    message = result.message,
                    webDavMessage = result.message,
                    webDavFailedPackets = counts.failed,
                    webDavQuarantinedPackets = counts.quarantined,
                    webDavUnavailableAssets = result.unavailableAssets,
                    lastSyncAt = repository.webDavSync.lastSyncAt(),
                )
            }.onFailure { error ->
                val message = error.message ?: failureFallback
                logDiagnostic(level = "error", event = "${logEvent}_failed", message = message, details = mapOf("stack" to error.stackTraceToString()))
                // A timeout's message contains none of these keywords, so a timed-out snapshot
                // operation is not retried automatically.
                val transient = message.contains("503") || message.contains("429") || message.contains("频率") || message.contains("限流")
                if (transient) AutoSyncScheduler.enqueueSoon(getApplication(), 1800L)
                val counts = repository.webDavSync.packetFailureCounts()
                mutableState.value = mutableState.value.copy(
                    message = if (transient) "$message，已按 30 分钟后自动重试" else message,
                    webDavMessage = if (transient) "$message，已按 30 分钟后自动重试" else message,
                    webDavFailedPackets = counts.failed,
                    webDavQuarantinedPackets = counts.quarantined,
                    webDavUnavailableAssets = 0,
                )
            }
            // Cleared on every path after the result is shown.
            mutableState.value = mutableState.value.copy(syncRunning = false)
        }
    }

    // Checks sync access and the sync baseline, then runs the WebDAV sync with a timeout
    // and reports the outcome in the UI state.
    private fun launchWebDavSync(allowSnapshotOverwrite: Boolean) {
        if (!effectiveAccountSyncAccess(repository.account.snapshot())) {
            mutableState.value = mutableState.value.copy(
                webDavMessage = "\u5f53\u524d\u6743\u76ca\u4e0d\u5141\u8bb8\u540c\u6b65\uff1b\u4ecd\u53ef\u624b\u52a8\u4ece\u4e91\u7aef\u6062\u590d",
            )
            return
        }
        if (!repository.webDavSync.baselineReady()) {
            mutableState.value = mutableState.value.copy(
                webDavMessage = "\u8bf7\u5148\u9009\u62e9\u4e0a\u4f20\u5230\u4e91\u7aef\u6216\u4ece\u4e91\u7aef\u6062\u590d\uff0c\u5efa\u7acb\u540c\u6b65\u57fa\u7ebf",
            )
            return
        }
        // The checks above run synchronously, so a refused sync never sets syncRunning.
        viewModelScope.launch {
            logDiagnostic("info", "sync_started", "\u5f00\u59cb WebDAV \u540c\u6b65")
            mutableState.value = mutableState.value.copy(
                syncRunning = true,
                webDavMessage = null,
                webDavUnavailableAssets = 0,
            )
            runCatching {
                // A sync that takes longer than five minutes counts as timed out.
                val result = withTimeoutOrNull(300_000L) {
                    repository.webDavSync.sync(allowSnapshotOverwrite)
                } ?: error("\u540c\u6b65\u8d85\u65f6\uff0c\u5df2\u5b89\u6392\u7a0d\u540e\u81ea\u52a8\u91cd\u8bd5")
                // The cancel and the refresh run inside runCatching, so a failing refresh turns a
                // good sync into the failure branch.
                if (result.ok) {
                    AutoSyncScheduler.cancelSoon(getApplication<Application>())
                    refreshNow()
                }
                result
            }.onSuccess { result ->
                val message = result.message
                if (result.ok) {
                    logDiagnostic("info", "sync_succeeded", message)
                } else {
                    // outcome names why the sync stopped short.
                    logDiagnostic("warn", "sync_incomplete", message, mapOf("outcome" to result.outcome.name))
                }
                val counts = repository.webDavSync.packetFailureCounts()
                mutableState.value = mutableState.value.copy(
                    webDavMessage = message,
                    webDavFailedPackets = counts.failed,
                    webDavQuarantinedPackets = counts.quarantined,
                    webDavUnavailableAssets = result.unavailableAssets,
                    snapshotRestorePrompt = null,
                    lastSyncAt = repository.webDavSync.lastSyncAt()
                )
            }.onFailure { e ->
                when (e) {
                    is SyncBaselineChoiceRequired -> {
                        // Only the message changes; the counts stay as they are.
                        val message = e.message ?: "\u8bf7\u5148\u5efa\u7acb\u540c\u6b65\u57fa\u7ebf"
                        mutableState.value = mutableState.value.copy(
                            webDavMessage = message,
                        )
                    }
                    is SnapshotRestoreConfirmationRequired -> {
                        val message = e.message ?: "\u9700\u8981\u786e\u8ba4\u8986\u76d6\u672c\u5730\u5185\u5bb9"
                        logDiagnostic(
                            "warn",
                            "snapshot_restore_confirmation_required",
                            message,
                            mapOf("snapshotPublishedAt" to e.snapshotPublishedAt)
                        )
                        // Shows the confirmation prompt. Confirming it with no manual restore
                        // pending calls this method again with allowSnapshotOverwrite true.
                        mutableState.value = mutableState.value.copy(
                            webDavMessage = "\u8fdc\u7aef\u5feb\u7167\u5c06\u8986\u76d6\u672c\u5730\u5185\u5bb9\uff0c\u8bf7\u786e\u8ba4\u540e\u7ee7\u7eed",
                            snapshotRestorePrompt = SnapshotRestorePrompt(e.snapshotPublishedAt)
                        )
                    }
                    else -> {
                        val message = e.message ?: "\u540c\u6b65\u5931\u8d25"
                        logDiagnostic("error", "sync_failed", message, mapOf("stack" to e.stackTraceToString()))
                        // Server overload or rate limiting: retry automatically later.
                        val rateLimited = message.contains("503") ||
                            message.contains("429") ||
                            message.contains("\u8bf7\u6c42\u9891\u7387") ||
                            message.contains("\u9891\u7387\u53d7\u9650")
                        if (rateLimited) {
                            // Queues the retry 1,800 seconds ahead.
                            AutoSyncScheduler.enqueueSoon(getApplication<Application>(), AUTO_SYNC_RATE_LIMIT_DELAY_SECONDS)
                        }
                        val shownMessage = if (rateLimited) {
                            message + "\uff1b\u5df2\u5b89\u6392 30 \u5206\u949f\u540e\u81ea\u52a8\u91cd\u8bd5"
                        } else {
                            message
                        }
                        val counts = repository.webDavSync.packetFailureCounts()
                        mutableState.value = mutableState.value.copy(
                            webDavMessage = shownMessage,
                            webDavFailedPackets = counts.failed,
                            webDavQuarantinedPackets = counts.quarantined,
                            webDavUnavailableAssets = 0
                        )
                    }
                }
            }
            // Cleared on every path, including the prompts.
            mutableState.value = mutableState.value.copy(
                syncRunning = false,
            )
        }
    }

    /**
     * Sets syncRunning while the test runs, which blocks the quarantine and cleanup actions.
     */
    fun testWebDav() {
        viewModelScope.launch {
            logDiagnostic("info", "webdav_test_started", "开始测试 WebDAV 连接")
            mutableState.value = mutableState.value.copy(
                syncRunning = true,
                webDavMessage = null,
            )
            runCatching { repository.webDavSync.testConnection() }
                .onSuccess { message ->
                    logDiagnostic("info", "webdav_test_succeeded", message)
                    mutableState.value = mutableState.value.copy(
                        webDavMessage = message,
                    )
                }
                .onFailure { error ->
                    val message = error.message ?: "连接测试失败"
                    logDiagnostic(
                        level = "error",
                        event = "webdav_test_failed",
                        message = message,
                        details = mapOf("stack" to error.stackTraceToString()),
                    )
                    mutableState.value = mutableState.value.copy(
                        webDavMessage = message,
                    )
                }
            mutableState.value = mutableState.value.copy(syncRunning = false)
        }
    }

    /**
     * 触发一次完整的消息拉取。
     * 1. 复用 MessageCenterStore.refresh() 拉取消息
     * 2. 然后再拉一次账户消息并合并
     */
    fun refreshMessages(force: Boolean = false) {
        // A second call while a refresh runs returns at once.
        if (mutableState.value.messagesRefreshing) return
        mutableState.value = mutableState.value.copy(messagesRefreshing = true)
        viewModelScope.launch {
            // A failure of the store's refresh is only logged; account messages are still fetched
            // and the list is published again.
            runCatching { messageCenter.refresh(BuildConfig.VERSION_NAME, force) }
                .onFailure { error ->
                    logDiagnostic("warn", "messages.refresh.failed", error.message ?: "拉取消息失败")
                }
            refreshAccountMessages()
            publishMessages()
            mutableState.value = mutableState.value.copy(messagesRefreshing = false)
        }
    }

    /**
     * 标记消息已读。其中属于服务端的消息 ID 会回传服务器。
     */
    fun markMessagesRead(ids: List<String>) {
        // Marks the messages read locally and publishes at once, then sends only the server ids.
        // The server's answer may add read ids, and they are merged and published if any are new.
        messageCenter.markRead(ids, "android", BuildConfig.VERSION_NAME)
        publishMessages()
        // Local messages are filtered out; they are never sent.
        val serverIds = ids.filter { messageCenter.serverMessageIds().contains(it) }
        if (serverIds.isEmpty()) return
        viewModelScope.launch {
            val result = runCatching { repository.account.markAccountMessagesRead(serverIds) }
            result.onSuccess { merged ->
                if (messageCenter.mergeReadIds(merged) > 0) publishMessages()
            }.onFailure { error ->
                logDiagnostic(
                    "warn",
                    "messages.read.sync.failed",
                    error.message ?: "回传已读失败",
                )
            }
        }
    }

    /**
     * 为服务端消息回报事件。
     * 本地消息不触发。
     */
    fun reportMessageEvent(id: String, event: String) {
        // Events for local messages are dropped here.
        if (!messageCenter.serverMessageIds().contains(id)) return
        viewModelScope.launch {
            repository.account.reportAccountMessageEvent(id, event, "android")
        }
    }

    /** 拉取账户消息并合并进 messageCenter。失败只记录日志。 */
    private suspend fun refreshAccountMessages() {
        // A failed fetch gives null and is logged, leaving the stored server messages unchanged.
        val response: JSONObject? = runCatching {
            repository.account.fetchAccountMessages("android", BuildConfig.VERSION_NAME)
        }.onFailure { error ->
            logDiagnostic(
                "warn",
                "messages.account.failed",
                error.message ?: "拉取账号消息失败",
            )
        }.getOrNull()
        if (response == null) return
        messageCenter.applyServerMessages(response)
    }

    /**
     * The ids are taken after the local mark, from every visible server message. A failure of the
     * account call is dropped without a log.
     */
    fun markAllMessagesRead() {
        messageCenter.markAllRead("android", BuildConfig.VERSION_NAME)
        publishMessages()
        // Only messages that came from the server need to be marked read on the account.
        val serverUnreadIds = messageCenter.visibleMessages("android", BuildConfig.VERSION_NAME)
            .map { it.id }
            .filter { it in messageCenter.serverMessageIds() }
        if (serverUnreadIds.isEmpty()) return
        viewModelScope.launch {
            runCatching { repository.account.markAccountMessagesRead(serverUnreadIds) }
                .onSuccess { ids ->
                    if (messageCenter.mergeReadIds(ids) > 0) {
                        publishMessages()
                    }
                }
        }
    }

    fun openMessagesSheet() {
        mutableState.value = mutableState.value.copy(messagesSheetOpen = true)
    }

    fun closeMessagesSheet() {
        mutableState.value = mutableState.value.copy(messagesSheetOpen = false)
    }

    /**
     * Clears the shown prompt only; the message stays marked as prompted in the store.
     */
    fun dismissMessagePrompt() {
        mutableState.value = mutableState.value.copy(messagePrompt = null)
    }

    /**
     * Recomputes the visible list, the unread count and the read ids from messageCenter.
     */
    private fun publishMessages() {
        mutableState.value = mutableState.value.copy(
            messages = messageCenter.visibleMessages("android", BuildConfig.VERSION_NAME),
            messagesUnreadCount = messageCenter.unreadCount("android", BuildConfig.VERSION_NAME),
            messagesReadIds = messageCenter.readIds(),
        )
    }

    /**
     * Publishes the stored messages at once. The first call also starts polling and, after 5
     * seconds, fetches and may show a prompt; later calls only publish.
     */
    fun refreshMessagesOnLaunch() {
        publishMessages()
        if (launchMessagesChecked) return
        launchMessagesChecked = true
        startMessagePolling()
        viewModelScope.launch {
            delay(5_000)
            refreshMessagesQuietly()
            maybePromptMessage()
        }
    }

    /**
     * Example: the last quiet refresh was 20 minutes ago, which is under the 30-minute cooldown,
     * so nothing happens. refreshMessages does not reset this clock.
     */
    fun refreshMessagesOnForeground() {
        if (System.currentTimeMillis() - lastMessageRefreshAt < MESSAGE_REFRESH_COOLDOWN_MS) return
        viewModelScope.launch {
            refreshMessagesQuietly()
            maybePromptMessage()
        }
    }

    /**
     * Loops every six hours until the view model's scope is cancelled.
     */
    private fun startMessagePolling() {
        if (messagePollingStarted) return
        messagePollingStarted = true
        viewModelScope.launch {
            while (true) {
                delay(MESSAGE_CHECK_INTERVAL_MS)
                refreshMessagesQuietly()
                maybePromptMessage()
            }
        }
    }

    /**
     * Calls the store's refresh without force, unlike refreshMessages(force = true).
     */
    private suspend fun refreshMessagesQuietly() {
        runCatching { messageCenter.refresh(BuildConfig.VERSION_NAME) }
            .onFailure { error ->
                logDiagnostic("warn", "messages.launch.failed", error.message ?: "拉取消息失败")
            }
        refreshAccountMessages()
        // Stamped even if both fetches failed, so the foreground cooldown still applies.
        lastMessageRefreshAt = System.currentTimeMillis()
        publishMessages()
    }

    /**
     * Shows at most one prompt at a time. The notice is marked as prompted in the store before it
     * appears.
     */
    private fun maybePromptMessage() {
        if (mutableState.value.messagePrompt != null) return
        val message = messageCenter.pendingNotice("android", BuildConfig.VERSION_NAME) ?: return
        messageCenter.markPrompted(message.id)
        mutableState.value = mutableState.value.copy(messagePrompt = message)
    }

    fun clearWebDavMessage() {
        mutableState.value = mutableState.value.copy(webDavMessage = null)
    }


    /**
     * A second call while a check runs returns. A failure clears updateInfo.
     */
    fun checkForUpdates() {
        if (mutableState.value.updateChecking) return
        mutableState.value = mutableState.value.copy(
            updateChecking = true,
            updateError = null,
        )
        viewModelScope.launch {
            runCatching {
                updateChecker.check(BuildConfig.VERSION_NAME)
            }.onSuccess { info ->
                mutableState.value = mutableState.value.copy(
                    updateInfo = info,
                    updateChecking = false,
                    updateError = null,
                )
            }.onFailure { throwable ->
                mutableState.value = mutableState.value.copy(
                    updateInfo = null,
                    updateChecking = false,
                    updateError = throwable.message ?: "检查更新失败，请稍后重试",
                )
            }
        }
    }

    /**
     * Runs once per view model, after 3 seconds. Only an available update is recorded and
     * prompted; errors are ignored.
     */
    fun checkForUpdatesOnLaunch() {
        if (launchUpdateChecked) return
        launchUpdateChecked = true
        viewModelScope.launch {
            delay(3_000)
            runCatching {
                updateChecker.check(BuildConfig.VERSION_NAME)
            }.onSuccess { info ->
                if (info.updateAvailable) {
                    mutableState.value = mutableState.value.copy(
                        updateInfo = info,
                        updateError = null,
                        updatePromptVersion = info.latestVersion,
                    )
                }
            }
        }
    }

    fun dismissUpdatePrompt() {
        mutableState.value = mutableState.value.copy(
            updatePromptVersion = null,
        )
    }

    /**
     * Needs the result of an earlier check, and a second call while downloading returns.
     */
    fun downloadAndInstallUpdate(context: Context) {
        val info = mutableState.value.updateInfo ?: return
        if (mutableState.value.updateDownloading) return
        mutableState.value = mutableState.value.copy(
            updateDownloading = true,
            updateError = null,
        )
        viewModelScope.launch {
            runCatching {
                updateInstaller.downloadAndInstall(context, info)
            }.onFailure { throwable ->
                mutableState.value = mutableState.value.copy(
                    updateError = throwable.message ?: "下载或安装更新失败",
                )
            }
            mutableState.value = mutableState.value.copy(updateDownloading = false)
        }
    }

    /**
     * If the clipboard service is not a ClipboardManager nothing is copied, but the confirmation
     * message is still shown.
     */
    fun copyToClipboard(text: String) {
        val clipboard = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
        clipboard?.setPrimaryClip(android.content.ClipData.newPlainText("Moji", text))
        mutableState.value = mutableState.value.copy(message = "已复制")
    }

    fun showMessage(message: String) {
        mutableState.value = mutableState.value.copy(message = message)
    }

    fun consumeMessage() {
        mutableState.value = mutableState.value.copy(message = null)
    }

    /**
     * Cancelling the previous job keeps only the latest refresh requested through this method
     * running.
     */
    fun refresh() {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch { refreshNow() }
    }

    /**
     * Reads the counts synchronously, with no coroutine.
     */
    fun refreshWebDavFailureState() {
        val counts = repository.webDavSync.packetFailureCounts()
        mutableState.value = mutableState.value.copy(
            webDavFailedPackets = counts.failed,
            webDavQuarantinedPackets = counts.quarantined,
        )
    }

    /**
     * Rereads the account, the sync settings and the failure counts, and marks the search index
     * stale before reloading the lists.
     */
    fun refreshAfterResume()
    {
        refreshAccountState()
        repository.invalidateSearchIndex()
        val counts = repository.webDavSync.packetFailureCounts()
        mutableState.value = mutableState.value.copy(
            webDavConfig = repository.webDavSync.config(),
            autoSyncEnabled = repository.webDavSync.autoSyncEnabled(),
            lastSyncAt = repository.webDavSync.lastSyncAt(),
            webDavFailedPackets = counts.failed,
            webDavQuarantinedPackets = counts.quarantined,
        )
        refresh()
    }

    /**
     * Example: three keystrokes 100 ms apart cancel the first two jobs, so only the last one runs,
     * 180 ms after it.
     */
    private fun refreshDebounced() {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            delay(180L)
            refreshNow()
        }
    }

    private suspend fun refreshNow() {
        // Taken before any loading, so a refresh started later always holds a higher number.
        val generation = ++refreshGeneration
        val snapshot = mutableState.value
        // Content sections load the first page of 50 with the snapshot's filters; other sections
        // skip it.
        val contentPage = if (snapshot.section.isContentSection()) {
            repository.loadContent(
                query = snapshot.query,
                kind = snapshot.contentKind,
                limit = 50,
                category = snapshot.categoryFilter,
                tag = snapshot.tagFilter,
                starredOnly = snapshot.starredOnly,
                sort = snapshot.contentSort,
                trashOnly = snapshot.trashOnly,
                groupedOnly = snapshot.assignmentFilter == ContentAssignmentFilter.GROUPED,
            )
        } else {
            null
        }
        // Quick notes load their first page and their tag counts only in their own section.
        val quickNotePage = if (snapshot.section == MainSection.QUICK_NOTES) {
            repository.loadQuickNotes(
                query = snapshot.query,
                limit = 50,
                sort = snapshot.quickNoteSort,
                tags = snapshot.quickNoteTagFilter,
            )
        } else {
            null
        }
        val quickNoteTagCounts = if (snapshot.section == MainSection.QUICK_NOTES) {
            repository.quickNoteTagCounts()
        } else {
            null
        }
        val collectionCounts = if (snapshot.section.isContentSection()) {
            repository.contentCollectionCounts()
        } else {
            null
        }

        // The open entry is reloaded by kind and id so it reflects edits; with nothing selected it
        // stays null. It and the folder and tag lists are loaded before the state is read again
        // below, so no update made meanwhile (a message, a new selection) is written over.
        val selected = mutableState.value.selectedContent
        val selectedContentEntry = selected?.let { repository.loadContentItem(it.kind, it.id) }
        val categories = if (snapshot.section.isContentSection()) repository.contentCategories() else null
        val tags = if (snapshot.section.isContentSection()) repository.contentTags() else null

        val current = mutableState.value
        // Drop the results if the filters changed while loading.
        if (!matchesRefreshSnapshot(current, snapshot)) return
        // A refresh started meanwhile (a task's, beside refresh()'s job) read newer data: it writes.
        if (generation != refreshGeneration) return

        // Parts not loaded keep their previous values, but their hasMore flags become false,
        // because a null page compares unequal to true.
        mutableState.value = current.copy(
            content = contentPage?.items ?: current.content,
            contentTotal = contentPage?.total ?: current.contentTotal,
            contentHasMore = contentPage?.hasMore == true,
            contentRefreshing = false,
            collectionCounts = collectionCounts ?: current.collectionCounts,
            availableCategories = categories ?: current.availableCategories,
            availableTags = tags ?: current.availableTags,
            quickNotes = quickNotePage?.items ?: current.quickNotes,
            quickNotesTotal = quickNotePage?.total ?: current.quickNotesTotal,
            quickNotesHasMore = quickNotePage?.hasMore == true,
            quickNoteTagCounts = quickNoteTagCounts ?: current.quickNoteTagCounts,
            quickNoteTagCloud = quickNoteTagCounts?.map { it.first } ?: current.quickNoteTagCloud,
            // A selection changed while the entry loaded is kept as it is.
            selectedContent = if (current.selectedContent == selected) selectedContentEntry else current.selectedContent,
        )
    }

    /**
     * Shared wrapper: shows loading if asked, checks write access when requiresWrite is set, runs
     * the block and sets the success or error message. The denied-write marker becomes the
     * read-only message; other errors show their own text or a fallback.
     */
    private fun launchTask(
        successMessage: String? = null,
        requiresWrite: Boolean = true,
        showLoading: Boolean = true,
        block: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            if (showLoading) mutableState.value = mutableState.value.copy(loading = true, message = null)
            runCatching {
                if (requiresWrite) checkWriteAccess()
                block()
            }
                .onSuccess {
                    if (successMessage != null) mutableState.value = mutableState.value.copy(message = successMessage)
                }
                .onFailure { error -> mutableState.value = mutableState.value.copy(message = if (error.message == "write_access_denied") "试用已结束，当前为只读模式" else error.message ?: "操作失败") }
            // Cleared after the message on both paths, when loading was shown.
            if (showLoading) mutableState.value = mutableState.value.copy(loading = false)
        }
    }

    /**
     * Content sections compare every content filter; quick notes compare the query, sort and tags;
     * other sections compare only the section.
     */
    private fun matchesRefreshSnapshot(
        current: MojiUiState,
        snapshot: MojiUiState,
    ): Boolean {
        return if (snapshot.section.isContentSection()) {
            matchesContentRequest(current, snapshot)
        } else if (snapshot.section == MainSection.QUICK_NOTES) {
            current.section == snapshot.section &&
                current.query == snapshot.query &&
                current.quickNoteSort == snapshot.quickNoteSort &&
                current.quickNoteTagFilter == snapshot.quickNoteTagFilter
        } else {
            current.section == snapshot.section
        }
    }

    /**
     * The request id catches a filter method that reset the list even when it set the same values
     * again. Example: applyContentFilters with unchanged filters bumps the id, so a load that
     * captured the old id is dropped.
     */
    private fun matchesContentRequest(
        current: MojiUiState,
        snapshot: MojiUiState,
    ): Boolean {
        return current.section.isContentSection() &&
            current.contentRequestId == snapshot.contentRequestId &&
            current.section == snapshot.section &&
            current.query == snapshot.query &&
            current.contentKind == snapshot.contentKind &&
            current.categoryFilter == snapshot.categoryFilter &&
            current.assignmentFilter == snapshot.assignmentFilter &&
            current.tagFilter == snapshot.tagFilter &&
            current.starredOnly == snapshot.starredOnly &&
            current.trashOnly == snapshot.trashOnly &&
            current.contentSort == snapshot.contentSort
    }
}
