package com.fenvinex.protocol

import java.io.ByteArrayOutputStream

/**
 * Rewrites H.264 SPS NAL units so that decoders output frames without reordering.
 *
 * The SPS is copied verbatim up to the VUI bitstream_restriction. That block is then written
 * fresh, and added along with a minimal VUI if the SPS had none:
 *
 *   - max_num_reorder_frames := 0, and
 *   - max_dec_frame_buffering := the encoder's value (at least 1), or max(1, max_num_ref_frames)
 *     when the SPS carried no bitstream_restriction.
 *
 * The other bitstream_restriction fields keep the encoder's values, or take defaults when absent.
 */
internal object H264Sps {

    /** Profiles whose SPS carries the chroma/scaling-matrix extension (high family). */
    private val HIGH_PROFILES =
        setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)

    /**
     * Returns a copy of [data] (an Annex-B access unit or stream) with every SPS before the first
     * slice rewritten for no reordering, or [data] unchanged if no SPS is found, no SPS can be
     * parsed (e.g. it is truncated) or every SPS already signals zero reordering. Frame NALs are
     * untouched.
     */
    fun noReorder(data: ByteArray): ByteArray {
        val nals = splitAnnexB(data, stopAtSlice = true)
        if (nals.isEmpty()) return data
        // fast path: no SPS present
        if (nals.none { it.type == 7 }) return data

        val out = ByteArrayOutputStream(data.size + 16)
        var copiedUpTo = 0
        var rewrote = false
        for (n in nals) {
            if (n.type != 7) continue
            val rewritten = rewriteSpsNal(data.copyOfRange(n.start, n.end)) ?: continue
            // Copies everything between the previous rewritten SPS and this one, including start
            // codes and any SPS that returned null, so only rewritten SPS bytes change.
            out.write(data, copiedUpTo, n.start - copiedUpTo)
            out.write(rewritten)
            copiedUpTo = n.end
            rewrote = true
        }
        // When every SPS was unparseable or already had zero reordering, the original array is
        // returned instead of an identical copy.
        if (!rewrote) return data
        out.write(data, copiedUpTo, data.size - copiedUpTo)
        return out.toByteArray()
    }

    /** SPS NAL (incl. its header byte) -> a rewritten, no-reorder SPS NAL, or null if it is
     *  unparseable or already signals max_num_reorder_frames = 0. */
    fun rewriteSpsNal(nal: ByteArray): ByteArray? {
        if (nal.isEmpty() || (nal[0].toInt() and 0x1F) != 7) return null
        // Emulation-prevention bytes are removed before bit parsing so bit offsets match the RBSP.
        // The header byte is skipped and later put back unchanged.
        val rbsp = unescape(nal, 1)
        return try {
            val rb = rewriteRbsp(rbsp) ?: return null
            byteArrayOf(nal[0]) + escape(rb)
        } catch (_: IndexOutOfBoundsException) {
            null // truncated or malformed SPS
        }
    }

    /** (max_num_reorder_frames, max_dec_frame_buffering) from an SPS as the encoder sent it.
     *  Null if unparseable / no bitstream_restriction. */
    fun reorderInfo(nal: ByteArray): Pair<Int, Int>? {
        return try {
            val r = BitReader(unescape(nal, 1))
            val p = parse(r)
            if (p.restrictionAt < 0 || !p.hasRestriction) return null
            r.pos = p.restrictionAt + 1                       // skip the restriction-present flag
            r.bit()                                           // motion_vectors_over_pic_boundaries_flag
            r.ue(); r.ue()                                    // max_bytes_per_pic_denom, max_bits_per_mb_denom
            r.ue(); r.ue()                                    // log2_max_mv_length_horizontal/vertical
            r.ue() to r.ue()                                  // (max_num_reorder_frames, max_dec_frame_buffering)
        } catch (_: IndexOutOfBoundsException) {
            null
        }
    }

    // --- SPS structure walk ---------------------------------------------------------------------

    private class Parsed(
        val maxNumRefFrames: Int,
        /** Bit offset (in RBSP) of bitstream_restriction_flag, or of vui_parameters_present_flag
         *  when the SPS has no VUI. */
        val restrictionAt: Int,
        val hasVui: Boolean,
        val hasRestriction: Boolean,
    )

    /** Walks the SPS RBSP to the point where we can splice the bitstream_restriction in (after the
     *  VUI aspect/overscan/video_signal/chroma_loc/timing/HRD blocks). */
    private fun parse(r: BitReader): Parsed {
        val profile = r.bits(8).toInt()
        r.bits(16)                                  // constraint flags + reserved, level_idc
        r.ue()                                      // seq_parameter_set_id
        if (profile in HIGH_PROFILES) {
            val chromaFormatIdc = r.ue()
            if (chromaFormatIdc == 3) r.bit()       // separate_colour_plane_flag
            r.ue(); r.ue()                          // bit_depth_luma/chroma_minus8
            r.bit()                                 // qpprime_y_zero_transform_bypass_flag
            if (r.bit() == 1) {                     // seq_scaling_matrix_present_flag
                val lists = if (chromaFormatIdc == 3) 12 else 8
                for (i in 0 until lists) {
                    if (r.bit() == 1) skipScalingList(r, if (i < 6) 16 else 64)
                }
            }
        }
        r.ue()                                      // log2_max_frame_num_minus4
        val pocType = r.ue()
        when (pocType) {
            0 -> r.ue()                             // log2_max_pic_order_cnt_lsb_minus4
            1 -> {
                r.bit(); r.se(); r.se()             // delta_pic_order_always_zero, offsets
                val cycle = r.ue()
                repeat(cycle) { r.se() }            // offsets_for_ref_frame[]
            }
        }
        val maxNumRefFrames = r.ue()
        r.bit()                                     // gaps_in_frame_num_value_allowed_flag
        r.ue(); r.ue()                              // pic_width_in_mbs_minus1, pic_height_in_map_units_minus1
        if (r.bit() == 0) r.bit()                   // frame_mbs_only_flag -> mb_adaptive_frame_field
        r.bit()                                     // direct_8x8_inference_flag
        if (r.bit() == 1) {                         // frame_cropping_flag
            r.ue(); r.ue(); r.ue(); r.ue()
        }
        /**
         * With no VUI this points at vui_parameters_present_flag itself, so the rewrite drops that
         * flag and writes a new VUI shell that starts with a 1.
         */
        val restrictionAt = r.pos                   // VUI begins here
        if (r.bit() == 0) return Parsed(maxNumRefFrames, restrictionAt, hasVui = false, hasRestriction = false)
        // vui_parameters(): walk the preamble up to bitstream_restriction
        if (r.bit() == 1) {                         // aspect_ratio_info_present_flag
            // An aspect_ratio_idc of 255 (Extended_SAR) is followed by 16-bit sar_width and 16-bit
            // sar_height.
            if (r.bits(8) == 255L) r.bits(32)       // aspect_ratio_idc, sar_width+height
        }
        if (r.bit() == 1) r.bit()                   // overscan_info_present_flag -> appropriate
        if (r.bit() == 1) {                         // video_signal_type_present_flag
            // Four bits hold the 3-bit video_format and the 1-bit video_full_range_flag.
            r.bits(4)                               // video_format + video_full_range_flag
            if (r.bit() == 1) r.bits(24)            // colour_description_present (primaries/transfer/matrix)
        }
        if (r.bit() == 1) { r.ue(); r.ue() }        // chroma_loc_info_present -> top+bottom
        if (r.bit() == 1) { r.bits(32); r.bits(32); r.bit() } // timing_info_present (units/time_scale/fixed_rate)
        // HRD parameters present?
        val nalHrd = r.bit() == 1
        if (nalHrd) skipHrd(r)
        val vclHrd = r.bit() == 1
        if (vclHrd) skipHrd(r)
        if (nalHrd || vclHrd) r.bit()               // low_delay_hrd_flag
        r.bit()                                     // pic_struct_present_flag
        /**
         * This is the offset of bitstream_restriction_flag, which is the last part of
         * vui_parameters().
         */
        val restrictionFlagAt = r.pos
        val hasRestriction = r.bit() == 1
        return Parsed(maxNumRefFrames, restrictionFlagAt, hasVui = true, hasRestriction = hasRestriction)
    }

    /** Rewrites a parsed SPS RBSP so no decoder sees reordering: a bitstream_restriction whose
     *  max_num_reorder_frames is a literal 0, added after the existing VUI preamble (or a minimal
     *  VUI) if it was absent. Returns null if the existing restriction already has zero reordering. */
    private fun rewriteRbsp(rbsp: ByteArray): ByteArray? {
        val r = BitReader(rbsp)
        val p = parse(r)

        // This default applies only when no bitstream_restriction exists. For example,
        // max_num_ref_frames = 0 gives 1, and 4 gives 4.
        var maxDec = maxOf(1, p.maxNumRefFrames)
        // fields kept from any existing bitstream_restriction, or defaults
        val mvOverPic: Int; val bytesDenom: Int; val bitsDenom: Int; val mvLenH: Int; val mvLenV: Int
        if (p.hasRestriction) {
            r.pos = p.restrictionAt + 1             // skip its flag; the fields follow
            mvOverPic = r.bit(); bytesDenom = r.ue(); bitsDenom = r.ue(); mvLenH = r.ue(); mvLenV = r.ue()
            val reorder = r.ue(); maxDec = maxOf(r.ue(), 1)
            // An SPS that already signals zero reordering is left byte-for-byte as sent.
            if (reorder == 0) return null
        } else {
            mvOverPic = 1; bytesDenom = 2; bitsDenom = 1; mvLenH = 16; mvLenV = 16
        }

        val out = BitWriter()
        // This is a bit-level copy because the splice point is rarely byte-aligned. The original
        // restriction, stop bit and padding are all dropped.
        out.copy(rbsp, p.restrictionAt)             // metadata up to the bitstream_restriction point
        if (!p.hasVui) {                            // add the minimal vui_parameters() shell to hold it
            out.bit(1)                              // vui_parameters_present_flag
            repeat(5) { out.bit(0) }                // aspect/overscan/video_signal/chroma_loc/timing absent
            out.bit(0); out.bit(0); out.bit(0)      // nal hrd absent, vcl hrd absent, pic_struct_present_flag
        }
        out.bit(1)                                  // bitstream_restriction_flag
        out.bit(mvOverPic)                          // motion_vectors_over_pic_boundaries_flag
        out.ue(bytesDenom)                          // max_bytes_per_pic_denom
        out.ue(bitsDenom)                           // max_bits_per_mb_denom
        out.ue(mvLenH)                              // log2_max_mv_length_horizontal
        out.ue(mvLenV)                              // log2_max_mv_length_vertical
        out.ue(0)                                   // max_num_reorder_frames := 0
        out.ue(maxDec)                              // max_dec_frame_buffering
        // The stop bit makes the last RBSP byte nonzero, so escaping never needs a trailing 03.
        out.bit(1)                                  // rbsp_stop_one_bit
        return out.toByteArray()
    }

    // --- Annex-B helpers ------------------------------------------------------------------------

    private class Nal(val start: Int, val end: Int, val type: Int)

    private fun splitAnnexB(d: ByteArray, stopAtSlice: Boolean): List<Nal> {
        val startCode = ArrayList<Int>()
        val payloadStart = ArrayList<Int>()
        var i = 0
        while (i + 2 < d.size) {
            if (d[i].toInt() != 0 || d[i + 1].toInt() != 0 || d[i + 2].toInt() != 1) { i++; continue }
            // A zero just before 00 00 01 belongs to a four-byte start code, so it ends the
            // previous NAL instead of trailing it.
            val sc = if (i > 0 && d[i - 1].toInt() == 0) i - 1 else i
            startCode.add(sc)
            i += 3
            payloadStart.add(i)
            val t = if (i < d.size) d[i].toInt() and 0x1F else 0
            // Scanning stops at the first slice (type 1 or 5), so that slice's range runs to the
            // end of the data and nothing after it is inspected or rewritten.
            if (stopAtSlice && (t == 1 || t == 5)) break
        }
        return payloadStart.indices.map { k ->
            val end = if (k + 1 < startCode.size) startCode[k + 1] else d.size
            val st = payloadStart[k]
            Nal(st, end, if (st < d.size) d[st].toInt() and 0x1F else 0)
        }
    }

    /** Removes emulation-prevention bytes (00 00 03 -> 00 00), from [from]. */
    private fun unescape(b: ByteArray, from: Int): ByteArray {
        val out = ByteArrayOutputStream(b.size)
        var zeros = 0
        for (j in from until b.size) {
            val v = b[j].toInt() and 0xFF
            // An 03 after two zeros is dropped and the zero count resets, so 00 00 03 03 becomes
            // 00 00 03.
            if (!(zeros >= 2 && v == 0x03)) {
                out.write(v)
                zeros = if (v == 0) zeros + 1 else 0
            } else zeros = 0
        }
        return out.toByteArray()
    }

    /** Inserts emulation-prevention bytes (00 00 0x (x<=3) -> 00 00 03 0x). */
    internal fun escape(b: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(b.size + 8)
        var zeros = 0
        for (byte in b) {
            val v = byte.toInt() and 0xFF
            // 00 00 01 becomes 00 00 03 01. The count resets after the inserted 03, so the escaped
            // byte starts a new run.
            if (zeros >= 2 && v <= 0x03) { out.write(0x03); zeros = 0 }
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    private fun skipScalingList(r: BitReader, size: Int) {
        var last = 8; var next = 8
        for (j in 0 until size) {
            // Once a delta makes next 0, no further deltas are coded and the remaining entries
            // repeat last.
            if (next != 0) next = (last + r.se() + 256) % 256
            last = if (next == 0) last else next
        }
    }

    private fun skipHrd(r: BitReader) {
        // cpb_cnt_minus1 + 1 gives the number of per-CPB entries.
        val cnt = r.ue() + 1
        r.bits(4); r.bits(4)                        // bit_rate_scale, cpb_size_scale
        repeat(cnt) { r.ue(); r.ue(); r.bit() }     // bit_rate_value_minus1, cpb_size_value_minus1, cbr_flag
        // This is four 5-bit fields.
        r.bits(20)                                  // initial_cpb_removal_delay/cpb_removal_delay/dpb_output_delay lengths, time_offset_length
    }

    // --- bit-level I/O --------------------------------------------------------------------------

    private class BitReader(private val b: ByteArray) {
        var pos = 0
        /**
         * Bits are read MSB-first. Reading beyond the array throws, which callers treat as a
         * truncated SPS.
         */
        fun bit(): Int { val v = (b[pos ushr 3].toInt() ushr (7 - (pos and 7))) and 1; pos++; return v }
        fun bits(n: Int): Long { var v = 0L; repeat(n) { v = (v shl 1) or bit().toLong() }; return v }
        /**
         * Exp-Golomb decoding: z leading zeros, then z info bits, value = 2^z - 1 + info. For
         * example, 00101 gives z = 2 and info = 1, so the value is 4. More than 31 zeros is
         * rejected as malformed.
         */
        fun ue(): Int { var z = 0; while (bit() == 0) { z++; if (z > 31) throw IndexOutOfBoundsException("bad exp-Golomb code") }; return ((1L shl z) - 1 + bits(z)).toInt() }
        /**
         * The mapping is 1 -> 1, 2 -> -1, 3 -> 2, 4 -> -2.
         */
        fun se(): Int { val k = ue(); return if (k and 1 == 1) (k + 1) / 2 else -(k / 2) }
    }

    private class BitWriter {
        private val out = ByteArrayOutputStream()
        private var cur = 0; private var n = 0
        fun bit(v: Int) { cur = (cur shl 1) or (v and 1); if (++n == 8) { out.write(cur); cur = 0; n = 0 } }
        fun ue(v: Int) {
            // len is floor(log2(v + 1)). For example, v = 3 gives x = 4 and len = 2, so the output
            // is 00 followed by 100.
            val x = v + 1L; val len = 63 - java.lang.Long.numberOfLeadingZeros(x)
            repeat(len) { bit(0) }
            for (k in len downTo 0) bit(((x ushr k) and 1).toInt())
        }
        /** Raw-copies the first [count] bits of [src], bit by bit (the whole SPS is re-escaped afterwards). */
        fun copy(src: ByteArray, count: Int) { for (k in 0 until count) bit((src[k ushr 3].toInt() ushr (7 - (k and 7))) and 1) }
        /**
         * The final byte is padded with zero bits (rbsp_alignment_zero_bit), so the output is
         * always whole bytes.
         */
        fun toByteArray(): ByteArray { while (n != 0) bit(0); return out.toByteArray() }
    }
}
