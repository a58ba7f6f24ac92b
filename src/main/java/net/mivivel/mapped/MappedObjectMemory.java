/*
 * Allocates direct buffers whose start address is a multiple of a given alignment, by default the
 * system page size. allocateAligned over-allocates, slices from the first aligned address, trims
 * the slice to the requested length and confirms the alignment. The slicing helper keeps the byte
 * order of the buffer it slices.
 */
package net.mivivel.mapped;

import i2306.UnsafeUtil;
import i2306.c61fb0d18f9;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MappedObjectMemory {
    private MappedObjectMemory() {
    }

    public static ByteBuffer allocatePageAligned(int bytes) {
        return allocateAligned(bytes, pageSize());
    }

    public static boolean isPageAligned(ByteBuffer bb) {
        return isAligned(bb, pageSize());
    }

    public static ByteBuffer allocateAligned(int bytes, int align) {
        // over-allocate so an aligned region of the requested size fits
        ByteBuffer bb = ByteBuffer.allocateDirect(bytes + align - 1);
        bb = alignBuffer(bb, align);
        // The aligned slice holds bytes + align - 1 - off bytes, so it is cut down unless the
        // offset used every spare byte.
        if (bb.capacity() != bytes)
            bb = sliceWithOrder(limit(bb, bytes));
        if (!isAligned(bb, align))
            throw new IllegalStateException(c61fb0d18f9.i230613af365173(""));
        return bb;
    }

    public static boolean isAligned(ByteBuffer bb, int align) {
        if (UnsafeUtil.getBufferBaseAddress(bb) % checkPositive(align) == 0)
            return true;
        return false;
    }

    private static ByteBuffer alignBuffer(ByteBuffer bb, int align) {
        final long baseAddr = UnsafeUtil.getBufferBaseAddress(bb);
        // Example: base 4100 and align 4096 give alignUp 8192 and off 4092.
        int off = (int) (alignUp(baseAddr, align) - baseAddr);
        return sliceWithOrder(position(bb, off));
    }

    private static long alignUp(long addr, int align) {
        align = checkPositive(align);
        int rem = (int) (addr % align);
        return addr + (rem == 0 ? 0 : align - rem);
    }

    private static final int pageSize() {
        return UnsafeUtil.UNSAFE.pageSize();
    }

    private static int checkPositive(int n) {
        if (n <= 0)
            throw new IllegalArgumentException(c61fb0d18f9.i230613af365173(""));
        return n;
    }

    private static ByteBuffer limit(ByteBuffer bb, int newLimit) {
        return bb.limit(newLimit);
    }

    private static ByteBuffer position(ByteBuffer bb, int newPos) {
        return bb.position(newPos);
    }

    private static ByteBuffer sliceWithOrder(ByteBuffer bb) {
        // slice() resets the order to big-endian, so the original order is read first and applied
        // again.
        ByteOrder order = bb.order();
        return bb.slice().order(order);
    }
}
