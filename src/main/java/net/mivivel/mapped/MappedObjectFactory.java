/*
 * Creates mapped objects over newly allocated direct buffers and answers size and alignment
 * queries for mapped classes. Size and alignment are read from an instance made through the unsafe
 * helper with a null buffer, and the public wrappers also log for the first two calls.
 * allocateAndMap sizes a native-order buffer as stride times elements, page-aligned on request,
 * builds the object through its ByteBuffer constructor, applies the stride, and checks that the
 * element count matches.
 */
package net.mivivel.mapped;

import i2306.Log;
import i2306.UnsafeUtil;
import i2306.c61fb0d18f9;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class MappedObjectFactory {
    private MappedObjectFactory() {
    }

    /**
     * Возвращает размер структуры определенного класса в байтах.
     */
    public static int sizeof(Class<? extends MappedObject> klass) {
        logCountdown(c61fb0d18f9.i230613af365173(""));
        return sizeofLookup(klass);
    }

    public static int alignment(Class<? extends MappedObject> klass) {
        logCountdown(c61fb0d18f9.i230613af365173(""));
        return alignmentLookup(klass);
    }

    public static int sizeofLookup(Class<? extends MappedObject> klass) {
        return lookupInstance(klass).sizeof();
    }

    public static int alignmentLookup(Class<? extends MappedObject> klass) {
        return lookupInstance(klass).alignment();
    }

    /**
     * Shared by sizeof and alignment and pre-decremented, so only the first two calls in total
     * log.
     */
    private static int countdown = 3;

    // logs only for the first few calls
    private static void logCountdown(String message) {
        if (--countdown > 0)
            Log.log(c61fb0d18f9.i230613af365173("")//
                    + MappedObjectFactory.class.getSimpleName() + c61fb0d18f9.i230613af365173("")//
                    + message//
                    + c61fb0d18f9.i230613af365173(""));
    }

    // /////////////////////////////////////// CONSTRUCTION

    public static <T extends MappedObject> T allocateAndMap(Class<T> onheapClass, int elements, int stride,
            boolean aligned) {
        final T mapped = map(onheapClass, createBufferFor(onheapClass, elements, stride, aligned));
        // A zero stride means sizeof both here and in createBufferFor, so the object and its
        // buffer agree on the layout.
        mapped.stride(stride);
        // Example: sizeof 12, stride 16 and 4 elements give 64 bytes, and 64 / 16 = 4 with no
        // remainder, so elements() is 4.
        if (mapped.elements() != elements)
            throw new IllegalStateException(c61fb0d18f9.i230613af365173("") + mapped.elements()
                    + c61fb0d18f9.i230613af365173("") + elements + c61fb0d18f9.i230613af365173(""));
        return mapped;
    }

    public static ByteBuffer createBufferFor(Class<? extends MappedObject> onheapClass, int elements, int stride,
            boolean aligned) {
        if (elements <= 0)
            throw new IllegalArgumentException(c61fb0d18f9.i230613af365173("") + elements);
        if (stride == 0)
            stride = sizeofLookup(onheapClass);

        // The last element also gets a full stride of bytes, not just sizeof.
        int bytes = stride * elements;
        ByteBuffer bb;
        // The page-aligned path over-allocates and slices in MappedObjectMemory; otherwise a plain
        // direct buffer is used.
        if (aligned)
            bb = MappedObjectMemory.allocatePageAligned(bytes);
        else
            bb = ByteBuffer.allocateDirect(bytes);
        // The MappedObject constructor rejects any buffer whose order is not native.
        return bb.order(ByteOrder.nativeOrder());
    }

    public static <T extends MappedObject> T map(Class<T> onheapClass, ByteBuffer bb) {
        try {
            // Needs a public constructor taking a ByteBuffer; a reflection failure or an exception
            // thrown by that constructor is wrapped in a RuntimeException.
            return onheapClass.getConstructor(ByteBuffer.class).newInstance(bb);
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    // //////////////////////////////////////// INTERNAL

    private static final ByteBuffer DUMMY_BUFFER = MappedObjectMemory.allocatePageAligned(4096);

    static {
        DUMMY_BUFFER.order(ByteOrder.nativeOrder());
    }

    private static HashMap<Class<? extends MappedObject>, MappedObject> typeToInstanceCache = new HashMap<Class<? extends MappedObject>, MappedObject>();

    private static <T extends MappedObject> T lookupInstance(Class<T> klass) {
        // A fresh instance is made on each lookup and is only asked for sizeof or alignment.
        return UnsafeUtil.hackNewMappedObject(klass, null);
    }
}
