package com.fenvinex.app

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import android.view.ContextThemeWrapper
import java.util.Locale

/**
 * Which language FenviNex shows, and how the choice is remembered.
 */
object AppLanguage {

    /**
     * Renaming the file or key loses every saved choice.
     */
    private const val PREFS = "fenvinex_ui"
    private const val KEY = "language"

    /** From a saved tag, to a known language — `null` if there isn't one. */
    fun fromTag(tag: String?): AppLang? = AppLang.entries.firstOrNull { it.tag == tag }

    /**
     * Match whatever locale Android reports to one we speak. Kurdish keeps
     * several codes; anything we have no translation for reads in English.
     */
    fun fromSystem(language: String?): AppLang = when (language?.lowercase()) {
        "ar" -> AppLang.AR
        "ckb", "ku" -> AppLang.CKB
        else -> AppLang.EN
    }

    /**
     * What the app should show, given the stored choice and the system's locale.
     * The saved choice wins; the system's language is used only when nothing is saved.
     */
    fun resolve(saved: String?, systemLanguage: String?): AppLang =
        fromTag(saved) ?: fromSystem(systemLanguage)

    fun current(context: Context): AppLang {
        val saved =
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null)
        val locales = Resources.getSystem().configuration.locales
        // An empty locale list passes null, which fromSystem turns into English.
        return resolve(saved, if (locales.isEmpty) null else locales[0].language)
    }

    /** Saves the choice; it takes effect on the next [wrap]. */
    fun choose(context: Context, lang: AppLang) {
        // apply() writes to disk in the background, but a read straight after it already sees the
        // new value.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, lang.tag).apply()
    }

    /**
     * Wrap an activity's base context in the chosen locale and its layout direction.
     */
    fun wrap(base: Context): Context {
        val locale = Locale.forLanguageTag(current(base).tag)
        // setDefault also changes formatting for any code that uses the default locale, not only
        // this context.
        Locale.setDefault(locale)

        val config = Configuration()
        config.setLocales(LocaleList(locale))
        // Direction comes from the locale, so right-to-left languages mirror the layout.
        config.setLayoutDirection(locale)

        // Theme 0 keeps the base context's theme. The override must be applied before anything
        // reads resources from the wrapper, or it throws.
        val wrapper = ContextThemeWrapper(base, 0)
        wrapper.applyOverrideConfiguration(config)
        return wrapper
    }
}
