/*
 * Builds a DER-encoded self-signed X.509 v3 certificate for a caller-supplied public key. build
 * nests tlv calls into the to-be-signed structure and passes its bytes to the caller's sign
 * function. It then wraps that structure, the algorithm identifier and the signature in one outer
 * sequence. Only constant OID bytes persist between calls.
 */
package com.fenvinex.protocol

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.experimental.and
import kotlin.experimental.or

/**
 * Emits a minimal self-signed X.509 v3 certificate (DER), built by hand.
 */
object SelfSignedCertificate {
    /**
     * Validity length in years, counted as 365-day years with no leap days.
     */
    private const val YEARS = 50

    // OID_ECDSA_SHA256 (1.2.840.10045.4.3.2) and id-at-commonName (2.5.4.3)
    private val OID_ECDSA_SHA256 = byteArrayOf(
        0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D, 0x04, 0x03, 0x02,
    )

    private val OID_COMMON_NAME = byteArrayOf(0x55, 0x04, 0x03)

    /**
     * @param subjectPublicKeyInfo the certificate subject's SubjectPublicKeyInfo DER
     * @param sign signs the DER-encoded to-be-signed structure
     * @return DER-encoded X.509 certificate
     */
    fun build(
        commonName: String,
        subjectPublicKeyInfo: ByteArray,
        sign: (tbs: ByteArray) -> ByteArray,
    ): ByteArray {
        // AlgorithmIdentifier with no parameters. The same bytes go inside tbs and beside the
        // signature, so the two always match.
        val sigAlgorithm = sequence(tlv(0x06, OID_ECDSA_SHA256))
        // A single CN entry encoded as a UTF8String, reused as both issuer and subject.
        val name = sequence(
            set(sequence(tlv(0x06, OID_COMMON_NAME), tlv(0x0C, commonName.toByteArray(Charsets.UTF_8)))),
        )
        val now = System.currentTimeMillis()
        // Starting one day back lets a peer whose clock is slightly behind accept the certificate.
        // The end date falls after 2049, so time emits GeneralizedTime for it.
        val validity = sequence(
            time(Date(now - 24L * 60 * 60 * 1000)),
            time(Date(now + YEARS * 365L * 24 * 60 * 60 * 1000)),
        )
        val serial = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Setting bit 0 also keeps the first byte nonzero, so the 16-byte value needs no leading
        // zero byte to stay minimal.
        serial[0] = (serial[0] and 0x7F.toByte()) or 0x01 // keep the INTEGER positive

        val tbs = sequence(
            tlv(0xA0, tlv(0x02, byteArrayOf(0x02))), // version v3
            tlv(0x02, serial),
            sigAlgorithm,
            name, // issuer
            validity,
            name, // subject (self-signed)
            subjectPublicKeyInfo,
        )

        // sign receives the complete tbs bytes, and its result is placed unchanged after a zero
        // unused-bits byte.
        val signature = sign(tbs)
        return sequence(
            tbs,
            sigAlgorithm,
            tlv(0x03, byteArrayOf(0x00) + signature), // BIT STRING, no unused bits
        )
    }

    private fun sequence(vararg parts: ByteArray): ByteArray = tlv(0x30, concat(parts))

    private fun set(vararg parts: ByteArray): ByteArray = tlv(0x31, concat(parts))

    private fun concat(parts: Array<out ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        parts.forEach(out::write)
        return out.toByteArray()
    }

    /** DER length: short form below 128 bytes, otherwise one or two length bytes. */
    private fun tlv(tag: Int, value: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tag)
        // Example: a 200-byte value gets the length bytes 0x81 0xC8, and a 300-byte value gets
        // 0x82 0x01 0x2C.
        when {
            value.size < 0x80 -> out.write(value.size)
            value.size < 0x100 -> {
                out.write(0x81)
                out.write(value.size)
            }
            else -> {
                out.write(0x82)
                out.write(value.size ushr 8)
                out.write(value.size and 0xFF)
            }
        }
        out.write(value)
        return out.toByteArray()
    }

    /** RFC 5280 time: UTCTime through 2049, GeneralizedTime from 2050. */
    internal fun time(date: Date): ByteArray {
        // A UTC calendar keeps the trailing Z correct whatever the device time zone is.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT).apply {
            time = date
        }
        val year = cal.get(Calendar.YEAR)
        val rest = "%02d%02d%02d%02d%02dZ".format(
            Locale.ROOT,
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND),
        )
        // Example: a 2049 date gets the two-digit prefix 49 under tag 0x17, while a 2050 date gets
        // 2050 under tag 0x18.
        return if (year < 2050) {
            tlv(0x17, "%02d".format(Locale.ROOT, year % 100).plus(rest).toByteArray(Charsets.US_ASCII))
        } else {
            tlv(0x18, "%04d".format(Locale.ROOT, year).plus(rest).toByteArray(Charsets.US_ASCII))
        }
    }
}
