package com.fenvinex.protocol

// Orders codec MIME types so that HEVC comes before every other codec.
class ChooseCodecComparator : Comparator<String> {
    /**
     * Non-HEVC types, null included, compare equal, so a stable sort keeps their order.
     */
    override fun compare(a: String?, b: String?) =
        compareValues(if (a != "video/hevc") 1 else 0, if (b != "video/hevc") 1 else 0)
}
