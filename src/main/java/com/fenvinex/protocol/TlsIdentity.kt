/*
 * Holds an EC private key with its X.509 certificate and turns that pair into one byte array and
 * back. generate makes a P-256 key pair, lets SelfSignedCertificate build the DER certificate
 * through a callback that signs with the new private key, then parses the result. toBytes and
 * fromBytes are inverses, and the fingerprint is computed once when the object is built.
 */
package com.fenvinex.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Our self-signed TLS identity: a private key and its certificate, identified by the
 * certificate's fingerprint.
 *
 * Persisted as a big-endian key length, the PKCS#8 key and the DER certificate; an
 * empty or out-of-range key length is rejected.
 */
class TlsIdentity(val privateKey: PrivateKey, val certificate: X509Certificate) {

    val fingerprint: String = Fingerprint.of(certificate)

    /** key-len(BE32) ++ PKCS#8-key ++ DER-cert. */
    fun toBytes(): ByteArray {
        val key = privateKey.encoded          // PKCS#8
        val cert = certificate.encoded        // DER
        return ByteArrayOutputStream().apply {
            // Length goes high byte first; toByte keeps only the low 8 bits of each shift, so a
            // length of 138 becomes 00 00 00 8A.
            write(byteArrayOf((key.size ushr 24).toByte(), (key.size ushr 16).toByte(),
                              (key.size ushr 8).toByte(), key.size.toByte()))
            write(key)
            // The certificate has no length of its own and fromBytes reads it up to the end of the
            // array.
            write(cert)
        }.toByteArray()
    }

    companion object {
        /** Fresh identity: P-256 ECDSA key, self-signed certificate. */
        fun generate(commonName: String): TlsIdentity {
            val kpg = KeyPairGenerator.getInstance("EC").apply {
                initialize(ECGenParameterSpec("secp256r1"))
            }
            val keyPair = kpg.generateKeyPair()
            // The callback gets the to-be-signed bytes and returns their SHA256withECDSA
            // signature.
            val der = SelfSignedCertificate.build(commonName, keyPair.public.encoded) { tbs ->
                Signature.getInstance("SHA256withECDSA").run {
                    initSign(keyPair.private)
                    update(tbs)
                    sign()
                }
            }
            return TlsIdentity(keyPair.private, parseCertificate(der))
        }

        fun fromBytes(bytes: ByteArray): TlsIdentity {
            require(bytes.size > 4) { "identity data too short" }
            val keyLen = ((bytes[0].toInt() and 0xFF) shl 24) or
                ((bytes[1].toInt() and 0xFF) shl 16) or
                ((bytes[2].toInt() and 0xFF) shl 8) or
                (bytes[3].toInt() and 0xFF)
            // Keeps copyOfRange inside the array: 10 bytes allow keyLen 1..6, and a length with
            // the top bit set reads as negative and fails.
            require(keyLen in 1..(bytes.size - 4)) { "identity data is damaged" }
            val keySpec = PKCS8EncodedKeySpec(bytes.copyOfRange(4, 4 + keyLen))
            // Only EC keys are read back, matching what generate creates.
            val key = KeyFactory.getInstance("EC").generatePrivate(keySpec)
            val cert = parseCertificate(bytes.copyOfRange(4 + keyLen, bytes.size))
            return TlsIdentity(key, cert)
        }

        private fun parseCertificate(der: ByteArray): X509Certificate =
            CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(der)) as X509Certificate
    }
}
