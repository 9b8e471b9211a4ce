/*
 * Checks how the app's language is picked from a saved choice and the system's language, and what
 * a chosen Kurdish does to a wrapped context.
 */
package com.fenvinex.app

import android.view.View
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLanguageTest {
    @Test
    fun theSavedChoiceWinsThenTheSystemsLanguageThenEnglish() {
        assertEquals(AppLang.EN, AppLanguage.resolve("en", "ar"))
        // An unknown saved code is skipped, so the system's language decides; an uppercase KU
        // still matches, and French falls back to English.
        assertEquals(AppLang.AR, AppLanguage.resolve("xx", "ar"))
        assertEquals(AppLang.CKB, AppLanguage.resolve(null, "KU"))
        assertEquals(AppLang.EN, AppLanguage.resolve(null, "fr"))
    }

    @Test
    fun aChosenKurdishReadsRightToLeftInKurdish() {
        val app = RuntimeEnvironment.getApplication()
        val before = Locale.getDefault()
        AppLanguage.choose(app, AppLang.CKB)
        try {
            val wrapped = AppLanguage.wrap(app)
            assertEquals(View.LAYOUT_DIRECTION_RTL, wrapped.resources.configuration.layoutDirection)
            assertEquals("باشە", wrapped.getString(R.string.action_ok))
        } finally {
            Locale.setDefault(before)
        }
    }
}
