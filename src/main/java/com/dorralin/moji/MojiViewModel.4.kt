package com.dorralin.moji

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ImportedReaderFont
import com.dorralin.moji.data.MojiRepository
import com.dorralin.moji.ui.MojiThemeMode
import com.dorralin.moji.ui.ReaderFontFamily
import com.dorralin.moji.ui.UiFontFamily
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Each setting setter writes the value through repository.webDavSync first and then mirrors it in
 * mutableState, so the stored value and the UI state match.
 */
class MojiViewModel(application: Application) : AndroidViewModel(application) {
    val repository: MojiRepository = MojiRepository(application)

    private val mutableState = MutableStateFlow(MojiUiState())

    /**
     * No range check happens here; the value is stored and shown exactly as passed.
     */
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
            // Only the message changes; nothing is persisted and the current family stays
            // selected.
            mutableState.value = mutableState.value.copy(
                message = "请先导入本地字体",
            )
            return
        }
        repository.webDavSync.setReaderFontFamily(value.storageValue)
        mutableState.value = mutableState.value.copy(
            readerFontFamily = value,
        )
    }

    fun setUiFontFamily(value: UiFontFamily) {
        repository.webDavSync.setUiFontFamily(value.storageValue)
        mutableState.value = mutableState.value.copy(
            uiFontFamily = value,
        )
    }

    fun importReaderFont(uri: Uri) {
        launchTask(null, false) {
            // Captured before the import, because the state update at the end overwrites
            // readerImportedFontId.
            val previousFontId = mutableState.value.readerImportedFontId
            val font: ImportedReaderFont = repository.importReaderFont(uri)
            // The new font is saved and selected before the old file is deleted. If the import
            // throws, these steps don't run and the previous font stays in place.
            repository.webDavSync.saveReaderImportedFont(font.id, font.name)
            repository.webDavSync.setReaderFontFamily(ReaderFontFamily.IMPORTED.storageValue)
            // Drop the previously imported font file once it has been replaced.
            if (!previousFontId.isNullOrBlank() && previousFontId != font.id) {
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

    fun setReaderWidth(value: Int) {
        repository.webDavSync.setReaderWidth(value)
        mutableState.value = mutableState.value.copy(
            readerWidth = value,
        )
    }

    fun setThemeMode(mode: MojiThemeMode) {
        repository.webDavSync.setThemeMode(mode.storageValue)
        mutableState.value = mutableState.value.copy(
            themeMode = mode,
        )
    }

    /**
     * The default body is an empty HTML paragraph.
     */
    fun createNote(title: String = "新建笔记", body: String = "<p></p>") {
        launchTask(null) {
            // Runs before anything is created, so a failed check leaves no new note behind.
            checkWriteAccess()
            val item: ContentItem = repository.createNote(title, body)
            mutableState.value = mutableState.value.copy(
                selectedItem = item,
            )
            refreshNow()
            // Set after refreshNow returns, so the message appears only once the refresh has
            // finished.
            mutableState.value = mutableState.value.copy(
                message = "笔记已创建",
            )
        }
    }
}
