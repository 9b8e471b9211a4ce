package com.fenvinex.protocol

import java.io.IOException
import java.net.Socket
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedTrustManager

/**
 * Shared TLS plumbing for the FenviNex Protocol: protocol version policy,
 * mandatory cipher-suite allowlist, and pinned-certificate trust managers.
 *
 * Security decisions:
 *
 * - TLS 1.3 preferred, TLS 1.2 with an AEAD-only ECDHE suite allowed
 *   (AEAD-only means no CBC, no RSA key exchange, no static-DH).
 * - Trust is application-side fingerprint pinning, not a public CA chain —
 *   both endpoints are private self-signed identities. A CA-chain verifier
 *   would reject every PSP peer. The pin IS the check: the fingerprint of the
 *   first certificate in the chain.
 * - The client-side manager pins the board; the server-side manager accepts
 *   any client certificate, because authentication happens above the TLS
 *   layer — this also lets a self-signed identity connect before anything
 *   is paired.
 */
object PspTls {

    private val PROTOCOLS = arrayOf("TLSv1.3", "TLSv1.2")

    /**
     * Keeps PROTOCOLS order so TLSv1.3 stays first. The result is empty if the platform supports
     * neither version.
     */
    internal fun protocolsFor(supported: Array<String>): Array<String> =
        PROTOCOLS.filter { it in supported }.toTypedArray()

    /**
     * Modern AEAD suites. TLS 1.3 names and TLS 1.2 ECDHE names share one
     * enabled list.
     */
    val CIPHER_SUITES = listOf(
        "TLS_AES_128_GCM_SHA256",
        "TLS_AES_256_GCM_SHA384",
        "TLS_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
    )

    internal fun suitesFor(supported: Array<String>): Array<String> {
        // Filtering keeps the order of CIPHER_SUITES, so the preference order survives and
        // unsupported names are dropped.
        val usable = CIPHER_SUITES.filter { it in supported }
        // A cipher floor must prove itself: if the platform cannot offer any
        // AEAD TLS 1.2 suite, something is badly wrong — fail closed rather
        // than negotiate with whatever remains.
        check(usable.any { it.startsWith("TLS_ECDHE_") }) {
            "no AEAD TLS 1.2 cipher suite on this platform"
        }
        return usable.toTypedArray()
    }

    /** Apply the hardening policy to either transport role. */
    internal fun harden(socket: SSLSocket) {
        socket.enabledProtocols = protocolsFor(socket.supportedProtocols)
        socket.enabledCipherSuites = suitesFor(socket.supportedCipherSuites)
    }

    /** Fingerprint of the peer cert, when available. */
    internal fun peerFingerprint(socket: Socket): String? {
        // A plain, non-TLS socket has no peer certificate.
        val ssl = socket as? SSLSocket ?: return null
        return try {
            // Index 0 is the peer's own certificate. An unverified or absent peer certificate
            // throws, and the caller gets null.
            Fingerprint.of(ssl.session.peerCertificates[0])
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The same password stores the key entry and reads it back in kmf.init, so the two uses must
     * match.
     */
    private val KEY_PASSWORD = "psp".toCharArray()

    internal fun context(identity: TlsIdentity, trust: TrustManager): SSLContext {
        val ks = KeyStore.getInstance("PKCS12")
        // Loading with nulls creates an empty keystore. setKeyEntry fails on an uninitialised one.
        ks.load(null, null)
        ks.setKeyEntry("psp", identity.privateKey, KEY_PASSWORD, arrayOf<Certificate>(identity.certificate))
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, KEY_PASSWORD)
        return SSLContext.getInstance("TLS").apply {
            // A null SecureRandom selects the platform default.
            init(kmf.keyManagers, arrayOf(trust), null)
        }
    }

    /** Pins exactly the board's certificate. */
    class PinnedBoard(private val expected: String?) : X509ExtendedTrustManager() {
        @Volatile
        var presented: String? = null
            private set

        /** True when a handshake was rejected SOLELY for identity mismatch. */
        @Volatile
        var mismatch: Boolean = false
            private set

        private fun check(chain: Array<out X509Certificate>?) {
            if (chain.isNullOrEmpty()) throw CertificateException("no board certificate")
            val fp = Fingerprint.of(chain[0])
            // Recorded before the comparison, so a caller can report what the board showed even on
            // a mismatch. With a null expected value, any certificate passes and is only recorded.
            presented = fp
            // Comparison ignores case, so upper- and lower-case hex forms of one fingerprint
            // match.
            if (expected != null && !expected.equals(fp, ignoreCase = true)) {
                mismatch = true
                throw CertificateException("board fingerprint does not match")
            }
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = check(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = check(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = check(chain)
        /**
         * This manager serves only the client side connecting to a board.
         */
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = throw CertificateException("client role not supported")
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = throw CertificateException("client role not supported")
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = throw CertificateException("client role not supported")
        /**
         * An empty issuer list means the certificate request names no CA, so a client may offer
         * any certificate.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /**
     * Accepts any client certificate. Authentication happens above the TLS
     * layer, not in TLS.
     */
    class AcceptAnyClient : X509ExtendedTrustManager() {
        private fun check(chain: Array<out X509Certificate>?) {
            // Without a certificate there is nothing for the layer above to authenticate, so the
            // handshake is refused.
            if (chain.isNullOrEmpty()) throw CertificateException("no client certificate")
        }
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = check(chain)
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = check(chain)
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = check(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = throw CertificateException("server role not supported")
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = throw CertificateException("server role not supported")
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = throw CertificateException("server role not supported")
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /**
     * Layers TLS over an already connected socket to the board and runs the
     * handshake, pinning the board's certificate to [expectedBoard] (null =
     * learn the fingerprint from the result). Blocking — call off a UI thread.
     *
     * Throws [BoardIdentityException] when the board presented a DIFFERENT
     * certificate than expected (as opposed to transport failure).
     */
    fun connectClient(
        raw: Socket,
        host: String,
        port: Int,
        identity: TlsIdentity,
        expectedBoard: String?,
        timeoutMs: Int,
    ): ClientLink {
        val trust = PinnedBoard(expectedBoard)
        val socket = context(identity, trust).socketFactory
            .createSocket(raw, host, port, true) as SSLSocket
        harden(socket)
        // Client mode must be set before the handshake starts.
        socket.useClientMode = true
        try {
            socket.soTimeout = timeoutMs
            socket.startHandshake()
            socket.soTimeout = 0
        } catch (e: IOException) {
            runCatching { socket.close() }
            // mismatch is only set when expected is non-null, so the non-null assertion holds
            // here.
            if (trust.mismatch) throw BoardIdentityException(expectedBoard!!, trust.presented)
            throw e
        }
        // A completed handshake without a recorded fingerprint is still treated as a failure.
        val fp = trust.presented ?: throw IOException("no board certificate")
        return ClientLink(socket, fp)
    }

    /** Result of a successful client handshake: the TLS socket + board fingerprint. */
    class ClientLink(val socket: SSLSocket, val boardFingerprint: String)
}
