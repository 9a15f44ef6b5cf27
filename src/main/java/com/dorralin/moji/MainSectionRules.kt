/*
 * Extension rules on MainSection decide which sections show content, what content kind a section
 * starts with and where clip navigation lands. resetBrowseStateFor builds on defaultContentKind to
 * rebuild MojiUiState for a section, and the plain functions below forward to these extensions.
 */
package com.dorralin.moji

import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.ContentSort

fun MainSection.isContentSection() = this in setOf(MainSection.COLLECTIONS,MainSection.CLIPS,MainSection.NOTES)

/**
 * Only CLIPS and NOTES set a kind; COLLECTIONS and every other section give null.
 */
fun MainSection.defaultContentKind() = when(this){MainSection.CLIPS->ContentKind.CLIP;MainSection.NOTES->ContentKind.NOTE;else->null}

/**
 * CLIPS and COLLECTIONS map to themselves; any other section, such as NOTES, maps to CLIPS.
 */
fun MainSection.clipLandingSection() = when(this){MainSection.CLIPS,MainSection.COLLECTIONS->this;else->MainSection.CLIPS}

/**
 * Besides clearing query, selection, filters and quick notes, both counters rise by one, so two
 * resets to the same section still produce unequal states.
 */
fun MojiUiState.resetBrowseStateFor(section: MainSection) = copy(section=section,query="",trashOnly=false,contentKind=section.defaultContentKind(),contentRequestId=contentRequestId+1,selectedIds=emptySet(),assignmentFilter=ContentAssignmentFilter.ALL,contentSort=ContentSort.UPDATED,quickNoteSort=ContentSort.UPDATED,quickNotes=emptyList(),quickNotesResetToken=quickNotesResetToken+1,tagFilter=null,categoryFilter=null,quickNoteTagFilter=emptyList(),selectedContent=null)

// The same rules, called as plain functions (own JVM names, as the extensions take the same
// parameters).
@JvmName("isContentSectionOf")
fun isContentSection(section: MainSection) = section.isContentSection()

@JvmName("defaultContentKindOf")
fun defaultContentKind(section: MainSection) = section.defaultContentKind()

@JvmName("clipLandingSectionOf")
fun clipLandingSection(section: MainSection) = section.clipLandingSection()

@JvmName("resetBrowseStateOf")
fun resetBrowseStateFor(state: MojiUiState, section: MainSection) = state.resetBrowseStateFor(section)
