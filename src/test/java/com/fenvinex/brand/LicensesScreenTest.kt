/*
 * Renders LicensesScreen on its own and checks that the kotlin-stdlib row shows its coordinate and
 * its name with version. Clicking the row toggles its Apache licence text, found by a substring of
 * the licence header, together with a "Hide licence" label.
 */
package com.fenvinex.brand

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LicensesScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun listsShippedComponentsAndExpandsTheirLicence() {
        rule.setContent { LicensesScreen(onClose = {}) }
        // The matcher is made before the text exists; each assert queries the tree again.
        val apacheText = rule.onNodeWithText("Version 2.0, January 2004", substring = true)
        val row = rule.onNodeWithText("org.jetbrains.kotlin:kotlin-stdlib")
        row.assertIsDisplayed()
        rule.onNodeWithText("kotlin-stdlib  2.1.20").assertIsDisplayed()
        apacheText.assertDoesNotExist()

        row.performClick()
        apacheText.assertExists()
        rule.onNodeWithText("Hide licence").assertIsDisplayed()

        row.performClick()
        apacheText.assertDoesNotExist()
    }
}
