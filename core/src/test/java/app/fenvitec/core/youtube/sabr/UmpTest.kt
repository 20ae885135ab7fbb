/*
 * Checks that Ump.parse splits a byte stream into parts, each made of a varint type, a varint size
 * and that many payload bytes. Also checks that Part equality compares payload contents.
 */
package app.fenvitec.core.youtube.sabr

import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import org.junit.jupiter.api.Test

class UmpTest {
    /**
     * Takes ints so that bytes above 0x7F can be written without casts.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun `parse reads 1-, 2- and 5-byte varints and drops a truncated trailing part`() {
        // 0xAC starts with the bits 10, which mark a two-byte varint. Its low six bits give 44,
        // and 4 × 64 = 256 is added, so the type is 300. 0xF0 marks five bytes, and the four that
        // follow, read little-endian, give a size of 2.
        val stream = bytes(
            20, 3, 1, 2, 3,                 // type 20, size 3
            0xAC, 0x04, 1, 9,               // type 300 in two bytes, size 1
            21, 0xF0, 2, 0, 0, 0, 7, 8,     // type 21, size 2 in five bytes
            22, 5, 1, 2,                    // size 5 but only two bytes follow
        )
        // The last part announces 5 bytes but only 2 follow, so it is dropped entirely rather than
        // returned short.
        assertEquals(
            listOf(Ump.Part(20, bytes(1, 2, 3)), Ump.Part(300, bytes(9)), Ump.Part(21, bytes(7, 8))),
            Ump.parse(stream),
        )
    }

    @Test
    fun `parts are equal by type and payload bytes`() {
        // A ByteArray on its own compares by identity, so these two separately built parts are
        // only equal if Part compares contents.
        assertEquals(Ump.Part(21, bytes(1, 2)), Ump.Part(21, bytes(1, 2)))
        assertEquals(Ump.Part(21, bytes(1, 2)).hashCode(), Ump.Part(21, bytes(1, 2)).hashCode())
        assertNotEquals(Ump.Part(21, bytes(1, 2)), Ump.Part(21, bytes(1, 3)))
        assertNotEquals(Ump.Part(21, bytes(1, 2)), Ump.Part(20, bytes(1, 2)))
    }
}
