package com.fenvinex.app

/**
 * What can differ among builds while the product stays the same.
 */
object BuildInfo {
    /**
     * A plain val, not a const, so callers read it at run time instead of inlining it.
     */
    val VERSION = "1.0.0"
}
