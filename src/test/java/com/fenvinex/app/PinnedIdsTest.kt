/*
 * Reflects over each nested type of the hand-kept R classes of the app and brand modules, and
 * checks that every field equals the field of the same name in com.pixel.fenvinex.R. It also
 * counts the checked fields and requires 145, so adding or removing a hand-kept id means changing
 * that count.
 */
package com.fenvinex.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** Plain JVM: every hand-kept id must equal what aapt assigned (com.pixel.fenvinex.R is aapt's output). */
class PinnedIdsTest {
    @Test fun handKeptIdsMatchAapt() {
        var n = 0
        for (kept in listOf(com.fenvinex.app.R::class.java, com.fenvinex.brand.R::class.java)) {
            for (type in kept.declaredClasses) {
                val gen = Class.forName("com.pixel.fenvinex.R\$${type.simpleName}")
                for (f in type.declaredFields) {
                    assertEquals("${type.simpleName}.${f.name}", gen.getField(f.name).getInt(null), f.getInt(null)); n++
                }
            }
        }
        assertEquals("every hand-kept id is checked", 145, n)
    }
}
