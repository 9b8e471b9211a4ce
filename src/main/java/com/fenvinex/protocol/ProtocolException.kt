package com.fenvinex.protocol

import java.io.IOException

/** Thrown on malformed or boundary-violating frames; the connection is dropped. */
class ProtocolException(message: String) : IOException(message)
