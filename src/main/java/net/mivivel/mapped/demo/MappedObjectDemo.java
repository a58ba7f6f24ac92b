/*
 * Exercises mapped objects over a direct ByteBuffer and throws IllegalStateException on any
 * mismatch. The first demo writes Vec3 fields and checks that each value appears in the buffer at
 * its annotated offset. It does this first at element 0, then at element 1337, where the byte
 * position is stride times index plus offset. The second demo checks that moving a VNC to an index
 * moves its vertex, normal and texcoord to the same index.
 */
package net.mivivel.mapped.demo;

import i2306.MappedConfig;
import i2306.StringCrypt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.mivivel.mapped.MappedObject;
import net.mivivel.mapped.MappedObjectBuilder;
import net.mivivel.mapped.MappedObjectFactory;
import net.mivivel.mapped.MappedSet;
import net.mivivel.mapped.ann.MappedField;

public class MappedObjectDemo {
    static {
        // A static initializer runs when the class is initialized, so this flag is already true
        // before main starts.
        MappedConfig.BOUNDS_CHECKS = true;
    }

    public static void main(String[] args) throws Exception {
        MappedObjectBuilder.fork(MappedObjectDemo.class, args);

        demoVec3();
        demoSet();

        // This string is printed only if both demos return without throwing.
        System.out.println(StringCrypt.decrypt("J`~t<"));
    }

    public static class Vec2 extends MappedObject {
        @MappedField(offset = 0)
        public float x;
        /**
         * Floats take 4 bytes, so y starts right after x.
         */
        @MappedField(offset = 4)
        public float y;

        public Vec2(ByteBuffer buffer) {
            super(buffer);
        }
    }

    public static class Vec3 extends MappedObject {
        @MappedField(offset = 0)
        public float x;
        @MappedField(offset = 4)
        public float y;
        /**
         * The offsets 0, 4 and 8 cover 12 bytes of field data.
         */
        @MappedField(offset = 8)
        public float z;

        public Vec3(ByteBuffer buffer) {
            super(buffer);
        }
    }

    /**
     * Its members carry no MappedField annotations; demoSet expects all three to follow the set's
     * index.
     */
    public static class VNC extends MappedSet {
        public Vec3 vertex;
        public Vec3 normal;
        public Vec2 texcoord;

        public VNC(ByteBuffer buffer) {
            super(buffer);
        }
    }

    public static void demoVec3() {
        // If the stride is 12 bytes, element 1337 starts at byte 16044, well within these 65536
        // bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(64 * 1024);
        // Absolute getFloat reads below use this order, so the checks decode bytes in native
        // order.
        bb.order(ByteOrder.nativeOrder());

        Vec3 vec3 = MappedObjectFactory.map(Vec3.class, bb);

        vec3.x = 13.14f;
        vec3.y = 14.15f;
        vec3.z = 15.16f;

        // Exact float equality holds because each literal is stored and read back with no
        // arithmetic in between.
        if (vec3.x != 13.14f)
            throw new IllegalStateException();
        if (bb.getFloat(0) != 13.14f)
            throw new IllegalStateException();
        if (vec3.y != 14.15f)
            throw new IllegalStateException();
        if (bb.getFloat(4) != 14.15f)
            throw new IllegalStateException();
        if (vec3.z != 15.16f)
            throw new IllegalStateException();
        if (bb.getFloat(8) != 15.16f)
            throw new IllegalStateException();

        System.out.println(vec3);
        vec3.index(1337);
        System.out.println(vec3);

        vec3.x = -13.14f;
        vec3.y = -14.15f;
        vec3.z = -15.16f;

        if (vec3.x != -13.14f)
            throw new IllegalStateException();
        // Element 1337's field sits at stride * 1337 plus the same offset used at element 0.
        if (bb.getFloat((vec3.stride() * 1337) + 0) != -13.14f)
            throw new IllegalStateException();
        if (vec3.y != -14.15f)
            throw new IllegalStateException();
        if (bb.getFloat((vec3.stride() * 1337) + 4) != -14.15f)
            throw new IllegalStateException();
        if (vec3.z != -15.16f)
            throw new IllegalStateException();
        if (bb.getFloat((vec3.stride() * 1337) + 8) != -15.16f)
            throw new IllegalStateException();
    }

    public static void demoSet() {
        ByteBuffer bb = ByteBuffer.allocateDirect(64 * 1024);
        bb.order(ByteOrder.nativeOrder());

        VNC vnc = new VNC(bb);
        System.out.println(vnc);

        vnc.index(1337);
        System.out.println(vnc);

        // Each member must report the index set on the VNC, showing that index propagates to every
        // member.
        if (vnc.vertex.index() != 1337)
            throw new IllegalStateException();

        if (vnc.normal.index() != 1337)
            throw new IllegalStateException();

        if (vnc.texcoord.index() != 1337)
            throw new IllegalStateException();
    }
}
