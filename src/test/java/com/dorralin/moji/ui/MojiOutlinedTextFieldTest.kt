/*
 * Checks that MojiOutlinedTextField is driven by its caller. Typed text goes through onValueChange
 * into the test's state and comes back as value. Once the field holds text, the label's text is no
 * longer among the semantics nodes.
 */
package com.dorralin.moji.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MojiOutlinedTextFieldTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun typedTextReachesTheCallerAndHidesTheHint() {
        // Held by the test: the field shows only what this state holds.
        var value by mutableStateOf("")
        rule.setContent {
            MojiTheme {
                MojiOutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    modifier = Modifier.testTag("field"),
                    label = { Text("名称") },
                    singleLine = true,
                )
            }
        }
        rule.onNodeWithText("名称").assertExists()
        rule.onNodeWithTag("field").performTextInput("墨集")
        // runOnIdle reads the state only after the input has been processed.
        rule.runOnIdle { assertEquals("墨集", value) }
        rule.onNodeWithTag("field").assertTextEquals("墨集")
        rule.onNodeWithText("名称").assertDoesNotExist()
    }
}
