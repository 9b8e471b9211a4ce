/*
 * Hashes a certificate's encoded bytes with SHA-256 into lowercase hex, and cuts such a string to
 * a short, grouped form for display.
 */
package com.fenvinex.protocol

import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException

/**
 * Returns the SHA-256 fingerprint of a certificate, lowercase hex.
 */
object Fingerprint {
    @Throws(CertificateEncodingException::class)
    fun of(certificate: Certificate): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(certificate.encoded)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Keeps the first 16 characters as four space-separated groups of four; input shorter than 16
     * gives fewer or shorter groups.
     */
    fun short(fingerprint: String): String = fingerprint.take(16).chunked(4).joinToString(" ")
}
