package com.fenvinex.protocol

/**
 * Human-keyable cast codes for private IPv4 addresses. Every private IPv4 encodes
 * to a short all-digit code (Luhn check digit appended), and the prefix selects
 * the family:
 *   - `1xxxxx`     192.168.x.y  (6 digits)
 *   - `2xxxxxxx`   172.16-31.x.y (8 digits)
 *   - `3xxxxxxxx`  10.x.y.z     (9 digits)
 *
 * Codes only shorten the address; they are not authentication.
 */
object CastCode {

    /** Code for [ip], or null if the address is not private IPv4 (public can't be coded). */
    fun encode(ip: String): String? {
        val o = parseIpv4(ip) ?: return null
        val body = when {
            o[0] == 192 && o[1] == 168 ->
                "1" + (o[2] * 256 + o[3]).toString().padStart(5, '0')
            o[0] == 172 && o[1] in 16..31 ->
                "2" + ((o[1] - 16) * 65536 + o[2] * 256 + o[3]).toString().padStart(7, '0')
            o[0] == 10 ->
                "3" + (o[1] * 65536 + o[2] * 256 + o[3]).toString().padStart(8, '0')
            else -> return null
        }
        // For body "100276" the check digit is 5, giving "1002765".
        return body + luhnCheckDigit(body)
    }

    /** IPv4 for a 7/9/10-digit code (Luhn-validated), or null. Separators are ignored. */
    fun decode(code: String): String? {
        // Any other character rejects the code rather than being stripped.
        if (!code.all { it.isDigit() || it == ' ' || it == '-' }) return null
        val digits = code.filter { it.isDigit() }
        if (digits.length !in setOf(7, 9, 10)) return null
        val body = digits.dropLast(1)
        if (luhnCheckDigit(body) != digits.last()) return null
        val n = body.drop(1).toLong()
        // Length must match the prefix family. The range check rejects bodies no address produces,
        // e.g. "199999".
        return when (body[0]) {
            '1' -> if (digits.length == 7 && n <= 65535) "192.168.${n / 256}.${n % 256}" else null
            '2' -> if (digits.length == 9 && n <= 1048575) "172.${16 + n / 65536}.${n / 256 % 256}.${n % 256}" else null
            '3' -> if (digits.length == 10 && n <= 16777215) "10.${n / 65536}.${n / 256 % 256}.${n % 256}" else null
            else -> null
        }
    }

    /** Cosmetic 3-digit grouping (a lone trailing digit joins the last group): "123 456 78". */
    fun group(code: String): String {
        val groups = code.chunked(3).toMutableList()
        if (groups.size > 1 && groups.last().length == 1) {
            // A 7-digit code groups as "100 2765" instead of leaving a lone digit.
            groups[groups.size - 2] = groups[groups.size - 2] + groups.removeAt(groups.size - 1)
        }
        return groups.joinToString(" ")
    }

    /** Luhn check digit over [body] (all digits). */
    internal fun luhnCheckDigit(body: String): Char {
        var sum = 0
        var doubled = true // the check digit will sit to the right; the last body digit doubles
        var i = body.length - 1
        while (i >= 0) {
            var d = body[i] - '0'
            if (doubled) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
            doubled = !doubled
            i--
        }
        // The outer % 10 turns a sum ending in 0 into check digit 0, not 10.
        return '0' + (10 - sum % 10) % 10
    }

    /** `null` unless [ip] is a dotted quad of 1–3 digit parts, each 0–255. */
    private fun parseIpv4(ip: String): IntArray? {
        val parts = ip.trim().split('.')
        if (parts.size != 4) return null
        val out = IntArray(4)
        for (i in 0..3) {
            val p = parts[i]
            // Capping the length at 3 keeps toInt in range. Leading zeros are accepted, so "010"
            // reads as 10.
            if (p.isEmpty() || p.length > 3 || !p.all { it.isDigit() }) return null
            val v = p.toInt()
            if (v > 255) return null
            out[i] = v
        }
        return out
    }
}
