/*
 * Shows the message center as one of two pages, chosen by local state: a filtered list, or the
 * detail of one opened message. Tapping a row first asks the view model to mark that message read,
 * then stores its id in openedId, so the next composition draws the detail page instead. The
 * detail page's back action clears openedId. Read status is never kept here: it comes from
 * state.messagesReadIds, which drives both the unread filter and the unread dot. Both filter and
 * openedId live in remember, so they reset once the sheet leaves composition.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.MojiMessage
import com.dorralin.moji.data.messageDateLabel

/**
 * The message center: the visible messages under a filter, read/unread from state.messagesReadIds.
 * Opening a message marks it read; its action opens a link (onOpen) or goes to the update check
 * (onUpdate, for the "update" action and for release notes without a link).
 */
@Composable
internal fun MessagesSheet(
    state: MojiUiState,
    model: MojiViewModel,
    onDismiss: () -> Unit,
    onOpen: (String) -> Unit,
    onUpdate: () -> Unit,
) {
    // Starts on ALL each time the sheet enters composition.
    var filter by remember { mutableStateOf(MessageFilter.ALL) }
    var openedId by remember { mutableStateOf<String?>(null) }
    // Looked up again on every recomposition. If the message drops out of state.messages, opened
    // becomes null and the list returns, while openedId keeps its old value.
    val opened = state.messages.firstOrNull { it.id == openedId }

    if (opened != null) {
        MojiSecondaryPage(title = "消息详情", onDismiss = { openedId = null }, backLabel = "消息中心") {
            MojiSecondarySingleCard {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(opened.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(messageDateLabel(opened.publishedAt), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Falls back to the summary when the body is empty or only whitespace.
                    Text(opened.body.ifBlank { opened.summary }, style = MaterialTheme.typography.bodyMedium)
                    val cta = opened.cta
                    val url = cta?.url
                    // Cases: a cta with a url gives a link button. A cta without a url but with
                    // appAction "update" goes to update. No cta on a release goes to update. Any
                    // other cta without a url, or no cta on a non-release, gives no button.
                    val goesToUpdate = url == null && (cta?.appAction == "update" || (cta == null && opened.isRelease))
                    if (url != null || goesToUpdate) {
                        // The click event is reported before navigating. The fallback label only
                        // applies when cta is null, which here means the release case.
                        Button(
                            onClick = {
                                model.reportMessageEvent(opened.id, "click")
                                if (url != null) onOpen(url) else onUpdate()
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(cta?.label ?: "检查更新") }
                    }
                }
            }
        }
        // Returns early so the list page is not also composed under the detail page.
        return
    }

    MojiSecondaryPage(title = "消息中心", onDismiss = onDismiss, backLabel = "设置") {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                AppearanceSegmentedControl(
                    options = MessageFilter.entries.map { it to it.label },
                    selected = filter,
                    onSelect = { filter = it },
                )
            }
            // Uses messagesUnreadCount from state, not the shown list, so the button ignores the
            // current filter.
            TextButton(onClick = model::markAllMessagesRead, enabled = state.messagesUnreadCount > 0) { Text("全部已读") }
        }
        val shown = state.messages.filter { message ->
            when (filter) {
                MessageFilter.ALL -> true
                // The same read-id test that decides the row's unread dot.
                MessageFilter.UNREAD -> message.id !in state.messagesReadIds
                MessageFilter.RELEASE -> message.isRelease
                // RELEASE uses the isRelease flag, while ACTIVITY needs kind to equal "activity"
                // exactly.
                MessageFilter.ACTIVITY -> message.kind == "activity"
            }
        }
        MojiSecondarySingleCard {
            // With an empty list only the placeholder shows, and the loop below draws nothing.
            if (shown.isEmpty()) {
                Text(
                    "暂无消息",
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            shown.forEachIndexed { index, message ->
                if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                MessageRow(message, unread = message.id !in state.messagesReadIds) {
                    // The dot clears only once state.messagesReadIds contains this id after the
                    // view model updates.
                    model.markMessagesRead(listOf(message.id))
                    openedId = message.id
                }
            }
        }
    }
}

/**
 * One list row: unread dot, title, optional summary and date. clickable comes before padding, so
 * the padding area also takes taps.
 */
@Composable
private fun MessageRow(message: MojiMessage, unread: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A read message still gets the 8dp dot, painted in the surface color, so titles line up
        // whether or not the message is unread.
        Box(
            Modifier.padding(top = 6.dp).size(8.dp)
                .background(if (unread) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.surface, CircleShape),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(message.title, style = MaterialTheme.typography.titleSmall, fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal)
            if (message.summary.isNotBlank()) {
                // Capped at two lines. A blank summary is left out entirely, not drawn as an empty
                // line.
                Text(message.summary, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Text(messageDateLabel(message.publishedAt), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The prompt for a new message: view it in the message center, or dismiss it. */
@Composable
internal fun MessageAvailableDialog(prompt: MojiMessage, onView: () -> Unit, onDismiss: () -> Unit) {
    // The reverse of the detail page's fallback: the summary comes first and the body is used when
    // it is blank. A dismiss request and the "稍后" button both call onDismiss.
    MojiAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(prompt.title) },
        text = { Text(prompt.summary.ifBlank { prompt.body }, maxLines = 6, overflow = TextOverflow.Ellipsis) },
        confirmButton = { MojiDialogTextAction(text = "查看", isPrimary = true, onClick = onView) },
        dismissButton = { MojiDialogTextAction(text = "稍后", isCancel = true, onClick = onDismiss) },
    )
}
