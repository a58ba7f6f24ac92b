/*
 * Gives the rest of the code Unsafe and two field offsets found once at class load: the address
 * held by a Buffer and the $buffer field of MappedObject. Any lookup failure becomes
 * ExceptionInInitializerError, which leaves the class unusable.
 */
package i2306;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import net.mivivel.mapped.MappedObject;
import sun.misc.Unsafe;

public class UnsafeUtil {
    private UnsafeUtil() {
    }

    public static final Unsafe UNSAFE;
    private static final long ADDRESS_OFFSET;
    private static final long BUFFER_OFFSET;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
            // Unsafe reads and writes by offset, so these fields need no setAccessible.
            ADDRESS_OFFSET = UNSAFE.objectFieldOffset(Buffer.class.getDeclaredField("address"));
            BUFFER_OFFSET = UNSAFE.objectFieldOffset(MappedObject.class.getDeclaredField("$buffer"));
        } catch (ReflectiveOperationException exc) {
            throw new ExceptionInInitializerError(exc);
        }
    }

    /**
     * Native address of the buffer's first byte.
     */
    public static long getBufferBaseAddress(ByteBuffer bb) {
        return UNSAFE.getLong(bb, ADDRESS_OFFSET);
    }

    /**
     * A new instance made without running a constructor, whose buffer() returns the given buffer.
     */
    public static <T extends MappedObject> T hackNewMappedObject(Class<T> klass, ByteBuffer bb) {
        try {
            // allocateInstance runs no constructor and no field initialiser, so only $buffer is
            // set here and every other field keeps its zero value.
            T obj = klass.cast(UNSAFE.allocateInstance(klass));
            UNSAFE.putObject(obj, BUFFER_OFFSET, bb);
            return obj;
        } catch (InstantiationException exc) {
            throw new IllegalStateException(exc);
        }
    }
}
