package com.fenvinex.brand

/** One bundled component and its licence. */
data class LicenseEntry(
    val name: String,
    val id: String,
    val version: String,
    val license: String,
    /** Key of its licence text in [LicenseData.texts]. */
    val licenseId: String,
    val url: String,
)
