/*
 * Two dialogs for a document's title, both built on the app's MojiAlertDialog. The first only
 * shows the whole title inside a selectable area capped at 320 dp that scrolls beyond that. The
 * second is a controlled editor: the caller owns the text, each edit goes back through
 * onValueChange, and confirming just signals the caller to use what it already holds.
 */
package com.dorralin.moji.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorralin.moji.ui.MojiAlertDialog
import com.dorralin.moji.ui.MojiDialogTextAction
import com.dorralin.moji.ui.MojiOutlinedTextField

/** Shows a document's whole title, selectable, for titles cut short in the top bar. */
@Composable
fun DocumentTitleDialog(title: String, onDismiss: () -> Unit) {
    // Both the close button and a dismiss outside the dialog go to the same onDismiss.
    MojiAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("完整标题") },
        text = {
            SelectionContainer(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                // ifBlank also catches a title made only of spaces, which would otherwise open an
                // empty-looking dialog; a fixed placeholder is shown instead.
                Text(title.ifBlank { "无标题" }, style = MaterialTheme.typography.bodyLarge)
            }
        },
        confirmButton = { MojiDialogTextAction("关闭", onClick = onDismiss) },
    )
}

/**
 * Edits a document's title. Input past maxLength characters is cut off; onConfirm reads the
 * value the caller holds.
 */
@Composable
fun DocumentTitleEditorDialog(
    value: String,
    onValueChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    maxLength: Int,
) {
    // Each edit passes through take(maxLength) before it reaches the caller, so a paste of 50
    // characters with maxLength 40 keeps only its first 40. The field shows up to six lines and
    // does not stop at one.
    MojiAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改标题") },
        text = {
            MojiOutlinedTextField(
                value = value,
                onValueChange = { onValueChange(it.take(maxLength)) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("标题") },
                maxLines = 6,
            )
        },
        confirmButton = { MojiDialogTextAction("保存", onClick = onConfirm, isPrimary = true) },
        dismissButton = { MojiDialogTextAction("取消", onClick = onDismiss, isCancel = true) },
    )
}
