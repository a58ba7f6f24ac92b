/*
 * Checks that the aligned allocators return direct buffers of the requested capacity whose
 * addresses meet the alignment, and that an alignment below one is refused.
 */
package net.mivivel.mapped;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class MappedObjectMemoryTest {
    @Test
    void allocatesAlignedBuffers() {
        ByteBuffer page = MappedObjectMemory.allocatePageAligned(1000);
        assertTrue(page.isDirect());
        assertEquals(1000, page.capacity());
        assertTrue(MappedObjectMemory.isPageAligned(page));

        ByteBuffer aligned = MappedObjectMemory.allocateAligned(100, 64);
        assertEquals(100, aligned.capacity());
        assertTrue(MappedObjectMemory.isAligned(aligned, 64));
        // Slicing from position 1 of a 64-aligned buffer gives an address one past a multiple of
        // 64, which is odd and so not 2-aligned.
        assertFalse(MappedObjectMemory.isAligned(aligned.position(1).slice(), 2));
    }

    @Test
    void refusesAlignmentBelowOne() {
        assertThrows(IllegalArgumentException.class, () -> MappedObjectMemory.allocateAligned(100, 0));
        assertThrows(IllegalArgumentException.class,
                () -> MappedObjectMemory.isAligned(MappedObjectMemory.allocatePageAligned(8), -4));
    }
}
