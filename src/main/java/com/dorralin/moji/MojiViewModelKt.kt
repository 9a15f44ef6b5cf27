package com.dorralin.moji

import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.ContentSort

/**
 * 30 × 60 × 1000 = 1,800,000 ms (30 minutes).
 */
private const val MESSAGE_FOREGROUND_MIN_GAP_MS=30L*60L*1000L
/**
 * 6 × 60 × 60 × 1000 = 21,600,000 ms (6 hours).
 */
private const val MESSAGE_POLL_INTERVAL_MS=6L*60L*60L*1000L

fun MainSection.isContentSection() = this in setOf(MainSection.COLLECTIONS,MainSection.CLIPS,MainSection.NOTES)

fun MainSection.defaultContentKind() = when(this){MainSection.CLIPS->ContentKind.CLIP;MainSection.NOTES->ContentKind.NOTE;else->null}

fun MainSection.clipLandingSection() = when(this){MainSection.CLIPS,MainSection.COLLECTIONS->this;else->MainSection.CLIPS}

/**
 * Both counters increment rather than reset, so every section switch yields a fresh
 * contentRequestId and quickNotesResetToken.
 */
fun MojiUiState.resetBrowseStateFor(section: MainSection) = copy(section=section,searchText="",showArchived=false,selectedKind=section.defaultContentKind(),leftFilter=emptyList(),contentPage=0,contentLoaded=false,searchUnderCurrentFilter=section.isContentSection(),contentRequestId=contentRequestId+1,selectedContentIds=emptySet(),leftFilterMode=ContentAssignmentFilter.ALL,leftFilterExcludesContent=false,leftSort=ContentSort.UPDATED,rightSort=ContentSort.UPDATED,rightContent=emptyList(),quickNotesResetToken=quickNotesResetToken+1,selectedTagId=null,selectedCollectionId=null,leftFilterExpanded=false,leftSortExpanded=false,rightSortExpanded=false,rightFilter=emptyList(),rightPage=0,rightLoaded=false,editingContent=null,detailContent=null)
