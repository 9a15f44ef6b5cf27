/*
 * Bottom-sheet pickers that let the editor insert a clip excerpt, a quick note or a note item. All
 * three sheets load their list once on the IO dispatcher when they enter composition. Each keeps
 * its search query in local state and filters the loaded list in memory on every recomposition.
 * Clip candidates come from loadClipReferenceCandidates, which flattens clips and their
 * annotations, and a pick is returned as the JSON attributes built by clipReferenceAttrs. The
 * other two sheets return the picked model object directly, and rows are drawn by item helpers
 * that receive a list and an index.
 */
package com.dorralin.moji.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.QuickNote
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The callback receives a JSONObject rather than the candidate, so the caller sees only the
 * attribute keys that clipReferenceAttrs writes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClipReferencePickerSheet(
    viewModel: MojiViewModel,
    onDismiss: () -> Unit,
    onPick: (JSONObject) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Holds one of the chip values "all", "highlight", "annotation" or "memo"; any other value
    // falls to the else branch and keeps every candidate.
    var filter by remember { mutableStateOf("all") }
    var candidates by remember { mutableStateOf<List<ClipReferenceCandidate>>(emptyList()) }
    // Keyed on Unit, so the load runs once each time the sheet enters composition. Until it
    // finishes, candidates is empty and the empty message shows.
    LaunchedEffect(Unit) {
        candidates = withContext(Dispatchers.IO) { loadClipReferenceCandidates(viewModel) }
    }
    // "highlight" keeps rows with hasHighlight, which every annotation-based row has, so a noted
    // highlight appears under both chips. "annotation" keeps only rows with a non-blank note.
    val filtered = candidates.filter { candidate ->
        val filterMatched = when (filter) {
            "annotation" -> candidate.hasNote
            "highlight" -> candidate.hasHighlight
            "memo" -> candidate.kind == "memo"
            else -> true
        }
        // A blank query matches everything. Otherwise it is a case-insensitive substring test on
        // title, text or comment, e.g. "rust" matches the title "Learning Rust".
        filterMatched && (
            query.isBlank() ||
                listOf(candidate.title, candidate.text, candidate.comment).any { it.contains(query, ignoreCase = true) }
            )
    }
    MojiModalBottomSheet(onDismiss, sheetState = rememberModalBottomSheetState()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = MojiTokens.sheetHorizontalPadding)) {
            MojiSheetTitle("\u63d2\u5165\u526a\u85cf\u7d20\u6750")
            Text("\u9009\u62e9\u6587\u7ae0\u5fc3\u5f97\u3001\u9ad8\u4eae\u6216\u6279\u6ce8\u3002", modifier = Modifier.padding(top = 4.dp, bottom = 10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            MojiOutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("\u641c\u7d22") }, singleLine = true)
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                listOf("all" to "\u5168\u90e8", "highlight" to "\u9ad8\u4eae", "annotation" to "\u6279\u6ce8", "memo" to "\u5fc3\u5f97").forEach { (value, label) ->
                    FilterChip(selected = filter == value, onClick = { filter = value }, label = { Text(label) })
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The key joins kind, clip id, annotation id and the text's hash, so a highlight
                // and a memo from the same clip get different keys.
                items(filtered, key = { "${it.kind}:${it.clipId}:${it.annotationId}:${it.text.hashCode()}" }) { candidate ->
                    ClipReferenceItem(candidate, onPick)
                }
                // Placed after the items, so the message appears only when the chip and query
                // leave nothing, including before loading completes.
                if (filtered.isEmpty()) item { SelectionEmpty("\u6ca1\u6709\u53ef\u63d2\u5165\u7684\u51cf\u85cf\u7d20\u6750") }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickNotePickerSheet(viewModel: MojiViewModel, onDismiss: () -> Unit, onPick: (QuickNote) -> Unit) {
    var query by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf<List<QuickNote>>(emptyList()) }
    // The same one-shot IO load as the clip picker.
    LaunchedEffect(Unit) { notes = withContext(Dispatchers.IO) { loadQuickNotes(viewModel) } }
    // Searches only the note content, case-insensitively; a blank query keeps all notes.
    val list = notes.filter { query.isBlank() || it.content.contains(query, ignoreCase = true) }
    MojiModalBottomSheet(onDismiss, sheetState = rememberModalBottomSheetState()) {
        QuickNotePickerSheetContent(
            list = list,
            onPick = onPick,
            query = query,
            onQueryChange = { query = it },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotePickerSheet(
    viewModel: MojiViewModel,
    onDismiss: () -> Unit,
    onPick: (ContentItem) -> Unit,
    onLoaded: () -> Unit = {},
) {
    // Kept as State objects as well as delegates because NotePickerSheetContent receives
    // queryState and loadingState and reads or updates them itself.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    var notes by remember { mutableStateOf<List<ContentItem>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    // notes is assigned before loading is cleared, and onLoaded runs after both, back on the
    // composition's coroutine rather than on the IO dispatcher.
    LaunchedEffect(Unit) {
        notes = withContext(Dispatchers.IO) { loadNoteItems(viewModel) }
        loading = false
        onLoaded()
    }
    // A note matches when its title or its excerpt contains the query, ignoring case.
    val list = notes.filter { query.isBlank() || it.title.contains(query, ignoreCase = true) || it.excerpt.contains(query, ignoreCase = true) }
    // The sheet cannot be dismissed while the notes are still loading.
    MojiModalBottomSheet({ if (!loading) onDismiss() }, sheetState = rememberModalBottomSheetState()) {
        // NotePickerSheetContent returns a function, which is invoked here with the sheet's
        // content scope as its receiver.
        NotePickerSheetContent(list, onPick, queryState, loadingState)(this)
    }
}

/**
 * What the clip picker offers: each clip's highlights (with their notes as "annotation") and its
 * memo, newest clips first.
 */
internal fun loadClipReferenceCandidates(viewModel: MojiViewModel): List<ClipReferenceCandidate> {
    val database = viewModel.repository.database
    val clips = database.listClips()
    // Annotations for all clips are fetched in one call and then looked up per clip by id; a clip
    // missing from the map yields no annotation rows.
    val annotations = database.listAnnotationsByClipIds(clips.map { it.id })
    return clips.flatMap { clip ->
        val source = clip.siteName ?: clip.source ?: clip.url
        val fromAnnotations = annotations[clip.id].orEmpty().map { annotation ->
            val note = annotation.note.orEmpty()
            // kind is "highlight" when the note is null or blank, and "annotation" otherwise.
            ClipReferenceCandidate(
                kind = if (note.isBlank()) "highlight" else "annotation",
                clipId = clip.id,
                annotationId = annotation.id,
                title = clip.title,
                source = source,
                url = clip.url,
                text = annotation.quote,
                comment = note,
                hasHighlight = true,
                hasNote = note.isNotBlank(),
            )
        }
        val memo = clip.memo.orEmpty()
        // A null or blank memo adds nothing, and a memo row has an empty annotation id and
        // comment. For example, a clip with notes "good" and "" plus memo "read again" yields
        // annotation, highlight and memo rows, in that order.
        val fromMemo = if (memo.isBlank()) emptyList() else listOf(
            ClipReferenceCandidate("memo", clip.id, "", clip.title, source, clip.url, memo, "")
        )
        fromAnnotations + fromMemo
    }
}

/** The attributes the editor page's insertClipReference reads. */
private fun clipReferenceAttrs(candidate: ClipReferenceCandidate): JSONObject = JSONObject()
    .put("kind", candidate.kind)
    .put("clipId", candidate.clipId)
    .put("annotationId", candidate.annotationId)
    .put("title", candidate.title)
    .put("source", candidate.source)
    .put("url", candidate.url)
    .put("text", candidate.text)
    .put("comment", candidate.comment)

@Composable
private fun LazyItemScope.ClipReferenceItem(candidate: ClipReferenceCandidate, onPick: (JSONObject) -> Unit) {
    // Wraps the single candidate in a one-element list so the shared list-based item content can
    // draw it as index 0. On pick, the chosen candidate is converted to attributes.
    val content = ClipReferenceItemContent(listOf(candidate)) { onPick(clipReferenceAttrs(it)) }
    with(content) { Item(0) }
}

@Composable
private fun SelectionEmpty(message: String) {
    // Full-width placeholder row in the secondary text colour, padded vertically so it is not
    // flush with the list edges.
    Text(
        message,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun QuickNotePickerSheetContent(
    list: List<QuickNote>,
    onPick: (QuickNote) -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
) {
    // row is built from the same filtered list that supplies the keys and indices below, so index
    // positions line up.
    val row = QuickNoteItem(list, onPick)
    Column(Modifier.fillMaxWidth().padding(horizontal = MojiTokens.sheetHorizontalPadding)) {
        MojiSheetTitle("\u63d2\u5165\u5c0f\u8bb0")
        MojiOutlinedTextField(query, onQueryChange, Modifier.fillMaxWidth().padding(top = 10.dp), label = { Text("\u641c\u7d22") }, singleLine = true)
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp)) {
            // Keys come from row.key for the note at each index, so the list keeps item identity
            // as the query changes.
            items(list.size, key = { row.key(list[it]) }) { index -> with(row) { Content(index) } }
            if (list.isEmpty()) item { SelectionEmpty("\u6ca1\u6709\u5c0f\u8bb0") }
        }
    }
}
