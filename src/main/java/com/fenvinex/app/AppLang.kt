package com.fenvinex.app

/**
 * The languages FenviNex can speak.
 *
 * [tag] is the language tag the app's locale is built from; [native] is the
 * language's name in itself.
 */
enum class AppLang(val tag: String, val native: String) {
    /**
     * Saved choices are matched on these tags, so renaming one makes old saves fall back to the
     * system language.
     */
    AR("ar", "العربية"),
    CKB("ckb", "کوردی"),
    EN("en", "English"),
}
