/*
 * Checks that MojiPalette.from and MojiThemeMode.from turn stored strings into a palette and a
 * mode, and that MojiTheme puts the matching color scheme into MaterialTheme. Three themes are
 * composed side by side, and each one copies its scheme into a local variable. The asserts run
 * after waitForIdle, once all three have composed.
 */
package com.dorralin.moji.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MojiThemeTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun paletteAndModeReadFromStorageValuesPickTheScheme() {
        // Stays null unless the composition writes it, so the !! below fails if a block never
        // composed.
        var sealDark: ColorScheme? = null
        var warmLight: ColorScheme? = null
        var fallback: ColorScheme? = null
        rule.setContent {
            MojiTheme(MojiPalette.from("seal"), MojiThemeMode.from("dark")) { sealDark = MaterialTheme.colorScheme }
            MojiTheme(MojiPalette.from(MojiPalette.WARM.storageValue), MojiThemeMode.from("light")) {
                warmLight = MaterialTheme.colorScheme
            }
            // A value that was never stored falls back to TEAL; LIGHT keeps the device setting out.
            MojiTheme(MojiPalette.from("gone"), MojiThemeMode.from("light")) { fallback = MaterialTheme.colorScheme }
        }
        rule.waitForIdle()
        // Each palette and mode pair is pinned to exact colors, so changing a scheme's colors
        // means changing these expectations.
        assertEquals(Color(0xFFEE8067), sealDark!!.primary)
        assertEquals(Color(0xFF1B1011), sealDark!!.background)
        assertEquals(Color(0xFF93614D), warmLight!!.primary)
        assertEquals(Color(0xFFF6F4EE), warmLight!!.background)
        assertEquals(Color(0xFF315B4E), fallback!!.primary)
        // Nothing stored, read as null, gives SYSTEM.
        assertEquals(MojiThemeMode.SYSTEM, MojiThemeMode.from(null))
    }
}
