package com.fenvinex.brand

/** The bundled licenses: a component list plus the licence text for each licence id it refers to. */
data class LicenseData(val components: List<LicenseEntry>, val texts: Map<String, String>) {
    /** Problems found in the data. Empty when there are none. */
    fun problems(): List<String> = buildList {
        if (components.isEmpty()) add("no components")
        for (c in components) {
            if (c.name.isBlank()) add("${c.id}: no name")
            // A missing key and a blank text both count; several components may share one licence
            // id.
            if (texts[c.licenseId].isNullOrBlank()) add("${c.id}: no licence text '${c.licenseId}'")
        }
    }
}
