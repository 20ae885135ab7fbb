package app.fenvitec.core.youtube.sabr

/**
 * UMP (Unified Media Protocol) framing. A stream is a sequence of parts, each with a
 * 1–5-byte VarInt part-id followed by a 1–5-byte VarInt byte-size and that many payload bytes.
 */
object Ump {
    const val MEDIA_HEADER = 20
    const val MEDIA = 21
    const val MEDIA_END = 22
    const val NEXT_REQUEST_POLICY = 35
    const val FORMAT_INITIALIZATION_METADATA = 42
    const val SABR_REDIRECT = 43
    const val SABR_ERROR = 44
    const val END_OF_TRACK = 62

    /**
     * Equality compares the type and the payload's bytes.
     */
    data class Part(val type: Int, val payload: ByteArray) {
        override fun equals(other: Any?) = other is Part && type == other.type && payload.contentEquals(other.payload)
        override fun hashCode() = type * 31 + payload.contentHashCode()
    }

    /** Parse all parts, stopping cleanly at a truncated trailing part instead of throwing. */
    fun parse(data: ByteArray): List<Part> {
        val out = ArrayList<Part>()
        var i = 0
        while (i < data.size) {
            // A truncated part-id, size or payload ends parsing, and parts already read are kept.
            val type = readVarInt(data, i) ?: break
            i = type.second
            val size = readVarInt(data, i) ?: break
            i = size.second
            val end = i + size.first
            // A 5-byte size whose top byte is 0x80 or more reads as negative and stops parsing.
            if (size.first < 0 || end > data.size) break
            out += Part(type.first, data.copyOfRange(i, end))
            i = end
        }
        return out
    }

    private fun sizeOf(first: Int): Int {
        var size = 1
        var i = 7
        // Size is one plus the count of leading 1 bits, so 0b110xxxxx gives 3.
        while (i > 0 && (first and (1 shl i)) != 0) { size++; i-- }
        return minOf(size, 5)
    }

    private fun readVarInt(data: ByteArray, at: Int): Pair<Int, Int>? {
        if (at >= data.size) return null
        val first = data[at].toInt() and 0xFF
        val size = sizeOf(first)
        if (at + size > data.size) return null
        val v = when (size) {
            1 -> first
            // Example: 0x85 0x01 gives 5 from the low six bits plus 1 shl 6, which is 69.
            2 -> (first and 0x3F) or (u(data, at, 1) shl 6)
            3 -> (first and 0x1F) or (u(data, at, 1) shl 5) or (u(data, at, 2) shl 13)
            4 -> (first and 0x0F) or (u(data, at, 1) shl 4) or (u(data, at, 2) shl 12) or (u(data, at, 3) shl 20)
            else -> u(data, at, 1) or (u(data, at, 2) shl 8) or (u(data, at, 3) shl 16) or (u(data, at, 4) shl 24)
        }
        return v to at + size
    }

    private fun u(data: ByteArray, at: Int, k: Int) = data[at + k].toInt() and 0xFF
}
