package com.fenvinex.app

import android.media.MediaFormat
import java.util.Base64

/**
 * A ready-encoded black picture for a video codec: its codec config and one picture.
 */
class BlackPicture private constructor(
    /** Codec config: the parameter sets. */
    val config: ByteArray,
    /** The encoded picture. */
    val picture: ByteArray,
) {
    /**
     * Both pictures are built once and shared by every caller, so the returned arrays must not be
     * modified.
     */
    companion object {
        private val AVC: BlackPicture =
            BlackPicture(
                config = decode("AAAAAWdCwB7cFApsBEAAAAMAQAAAAwCDxYvgAAAAAWjODyyA"),
                picture = decode(
                    "AAAAAWWIhAS8mKAAOKMnJycnJycnJycnJycnJycnJycnXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXgA=="
                ),
            )

        private val HEVC: BlackPicture =
            BlackPicture(
                config = decode(
                    "AAAAAUABDAH//wQIAAADAJ+oAAADAAA8ugJAAAAAAUIBAQQIAAADAJ+oAAADAAA8oAoIBQWW6kkyvAWgIAAAAwAgAAADACEAAAABRAHBcrBiQA=="
                ),
                picture = decode(
                    "AAAAASgBr3KWSTng6677//xbZV8rBcUMW9cJAbwXcKZlNSAogaIzHxCTBBCbAAA5IIcAAAMAANGAAAADAAApoA=="
                ),
            )

        /**
         * java.util.Base64 throws IllegalArgumentException on bad text, which would fail
         * initialisation of this class.
         */
        private fun decode(text: String): ByteArray =
            Base64.getDecoder().decode(text)

        /** The black picture for a codec MIME type, or null if that codec has none. */
        fun forCodec(mime: String): BlackPicture? = when (mime) {
            // config must reach the decoder before picture, because the picture can't be decoded
            // without its parameter sets.
            MediaFormat.MIMETYPE_VIDEO_AVC -> AVC
            MediaFormat.MIMETYPE_VIDEO_HEVC -> HEVC
            else -> null
        }

    }
}
