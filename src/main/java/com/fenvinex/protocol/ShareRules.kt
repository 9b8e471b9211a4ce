package com.fenvinex.protocol


object ShareRules {
    /** Prefixes a shared file path has to start with. */
    private val SHARED_ROOTS = listOf("/storage/", "/sdcard/", "/mnt/sdcard/")

    /**
     * Checks a shared link: file paths must have no "." or ".." segments and lie under
     * a shared root; content URIs must not use our own authority or contain '@'.
     */
    fun allowedLink(scheme: String?, authority: String?, path: String?, ownPackage: String): Boolean {
        if (scheme.equals("file", true)) {
            if (path == null || path.split('/').any { it == ".." || it == "." }) return false
            return SHARED_ROOTS.any { path.startsWith(it) }
        }
        if (!scheme.equals("content", true)) return false
        // null authority is an error like our own, not a pass
        if (authority == null) return false
        return authority != ownPackage && !authority.startsWith("$ownPackage.") &&
            !authority.contains("@")   // no userinfo tricks smuggling our authority
    }

    /**
     * A nonexistent path (null realpath) is rejected only when [required]. Paths inside
     * any of [ownDirs] are refused.
     */
    fun allowedFile(realPath: String?, ownDirs: List<String>, ownPackage: String? = null,
                    required: Boolean = false): Boolean {
        if (realPath == null) return !required
        if (ownDirs.any { dir ->
                val d = dir.trimEnd('/')
                d.isNotEmpty() && (realPath == d || realPath.startsWith("$d/"))
            }) return false
        // Refuse paths in the package's data dir under /data/user/N or /data/user_de/N.
        if (ownPackage != null &&
            Regex("^/data/(user|user_de)/\\d+/" + Regex.escape(ownPackage)).containsMatchIn(realPath)
        ) return false
        return true
    }
}
