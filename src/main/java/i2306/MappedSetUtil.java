/*
 * Lays out a MappedSet's member views over one buffer by reflection, and reports the record size
 * and a text form. init takes the set's sizeof as stride and gives each member a view starting at
 * the running sum of the preceding members' sizes. sizeof sums the factory's per-type sizes
 * without needing an instance, and all three methods find members through the same filter.
 */
package i2306;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import net.mivivel.mapped.MappedObject;
import net.mivivel.mapped.MappedObjectFactory;
import net.mivivel.mapped.MappedSet;

/**
 * The member views of a MappedSet: its MappedObject fields, interleaved in one record per element.
 */
public class MappedSetUtil {
    private MappedSetUtil() {
    }

    /**
     * Each member becomes a view on bb at the sum of the sizes before it, with the set's sizeof as stride.
     */
    public static void init(MappedSet set, ByteBuffer bb) {
        // With members of 12, 12 and 8 bytes, the views start at bytes 0, 12 and 24, and each
        // moves 32 bytes per index.
        int stride = set.sizeof();
        int offset = 0;
        // Members come in the order getDeclaredFields returns them, and that order fixes the
        // layout.
        for (Field f : members(set.getClass())) {
            // duplicate leaves bb's own position untouched; the slice begins at the member's first
            // byte, and order copies bb's byte order onto it.
            ByteBuffer slice = bb.duplicate().position(bb.position() + offset).slice().order(bb.order());
            MappedObject view = MappedObjectFactory.map(f.getType().asSubclass(MappedObject.class), slice);
            view.stride(stride);
            try {
                f.set(set, view);
            } catch (IllegalAccessException exc) {
                throw new IllegalStateException(exc);
            }
            offset += view.sizeof();
        }
    }

    public static int sizeof(Class<? extends MappedSet> setClass) {
        int sizeof = 0;
        for (Field f : members(setClass))
            sizeof += MappedObjectFactory.sizeofLookup(f.getType().asSubclass(MappedObject.class));
        return sizeof;
    }

    public static String toString(MappedSet set) {
        StringJoiner text = new StringJoiner(", ", set.getClass().getSimpleName() + "[", "]");
        try {
            for (Field f : members(set.getClass()))
                text.add(((MappedObject) f.get(set)).toDetailedString());
        } catch (IllegalAccessException exc) {
            throw new IllegalStateException(exc);
        }
        return text.toString();
    }

    /**
     * Keeps only instance fields declared in the class itself whose type is MappedObject or a
     * subclass; setAccessible lets private members be read and written.
     */
    private static List<Field> members(Class<?> setClass) {
        List<Field> members = new ArrayList<Field>();
        for (Field f : setClass.getDeclaredFields())
            if (!Modifier.isStatic(f.getModifiers()) && MappedObject.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                members.add(f);
            }
        return members;
    }
}
