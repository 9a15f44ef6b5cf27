/*
 * Drives both parameter shapes of MojiAlertDialog from one composition. One shape takes
 * onDismissRequest, text, confirmButton and dismissButton; the other takes onDismiss, content,
 * confirm and dismiss. The shape state picks which dialog is composed and open removes it, so an
 * action that closes the dialog shows up as its title leaving the tree. The counters record which
 * callbacks ran.
 */
package com.dorralin.moji.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MojiAlertDialogTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun confirmRunsItsActionAndDismissCallsOnDismissInBothShapes() {
        // 1 or 2; both blocks also require open, so at most one dialog is composed at a time.
        var shape by mutableIntStateOf(1)
        var confirmed by mutableIntStateOf(0)
        var dismissed by mutableIntStateOf(0)
        var open by mutableStateOf(true)
        rule.setContent {
            MojiTheme {
                if (open && shape == 1) {
                    MojiAlertDialog(
                        onDismissRequest = { open = false },
                        title = { Text("删除标签") },
                        text = { Text("标签会从所有内容中移除。") },
                        confirmButton = {
                            MojiDialogTextAction(text = "删除", destructive = true, onClick = { confirmed++; open = false })
                        },
                        dismissButton = { MojiDialogTextAction(label = "取消", dismissive = true, onClick = { open = false }) },
                    )
                }
                if (open && shape == 2) {
                    MojiAlertDialog(
                        onDismiss = { dismissed++; open = false },
                        title = { Text("原网页内容疑似已变化") },
                        content = { Text("当前剪藏尚未修改") },
                        confirm = { MojiDialogTextAction("仍然覆盖", onClick = { confirmed++ }) },
                        dismiss = { MojiDialogTextAction("保留原剪藏", onClick = { dismissed++; open = false }, secondary = true) },
                    )
                }
            }
        }
        rule.onNodeWithText("标签会从所有内容中移除。").assertIsDisplayed()
        // The confirm action counts and closes the dialog itself, so confirmed reaches 1 and the
        // title is gone.
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("删除标签").assertDoesNotExist()
        assertEquals(1, confirmed)

        // Runs on the UI thread once idle, so the next recomposition shows the second shape.
        rule.runOnIdle { shape = 2; open = true }
        rule.onNodeWithText("当前剪藏尚未修改").assertIsDisplayed()
        rule.onNodeWithText("保留原剪藏").performClick()
        rule.onNodeWithText("原网页内容疑似已变化").assertDoesNotExist()
        // Only the button's own action counted. If onDismiss had also run, dismissed would be 2.
        assertEquals(1, dismissed)
        // Still 1, because nothing in the second dialog was confirmed.
        assertEquals(1, confirmed)
    }
}
