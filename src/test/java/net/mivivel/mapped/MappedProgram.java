/*
 * Exercises the rewritten code from inside a mapped program. Plain field syntax on Particle and
 * Tex must reach native memory, factory limits must throw, view movement must follow the bounds
 * switch, and a Mesh set must move its members together. A failed check throws AssertionError out
 * of main before its group's line, so a missing line points at that group.
 */
package net.mivivel.mapped;

import i2306.MappedConfig;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.mivivel.mapped.ann.MappedField;
import net.mivivel.mapped.ann.MappedType;
import net.mivivel.mapped.demo.MappedObjectDemo.Vec3;

/**
 * A program with mapped classes of its own, started in a child JVM by MappedObjectBuilderTest: with "fork"
 * as its first argument it relaunches itself through fork, else it needs the composed JAR first on its
 * class path. It prints a line for each group of checks that passes; "exit" as its second argument makes it
 * exit with 3 instead.
 */
public class MappedProgram {
    /**
     * The offsets leave bytes 1, 6-7, 12-15 and 28-31 unused, and the last field d at 32 with 8
     * bytes gives sizeof 40 and alignment 8.
     */
    public static class Particle extends MappedObject {
        @MappedField(offset = 0)
        public byte b;
        @MappedField(offset = 2)
        public short s;
        @MappedField(offset = 4)
        public char c;
        @MappedField(offset = 8)
        public int i;
        @MappedField(offset = 16)
        public long l;
        @MappedField(offset = 24)
        public float f;
        @MappedField(offset = 32)
        public double d;

        public Particle(ByteBuffer buffer) {
            super(buffer);
        }
    }

    /**
     * The declared sizeof 8 replaces the computed 4 of its one float.
     */
    @MappedType(sizeof = 8)
    public static class Tex extends MappedObject {
        @MappedField(offset = 0)
        public float u;

        public Tex(ByteBuffer buffer) {
            super(buffer);
        }
    }

    /**
     * Fields of mapped types become members; the test expects 32-byte records with vertex, normal
     * and texcoord at bytes 0, 12 and 24.
     */
    public static class Mesh extends MappedSet {
        public Vec3 vertex;
        public Vec3 normal;
        public Tex texcoord;

        public Mesh(ByteBuffer buffer) {
            super(buffer);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("fork"))
            MappedObjectBuilder.fork(MappedProgram.class, args);
        if (args.length > 1 && args[1].equals("exit"))
            System.exit(3);
        System.out.println("args " + String.join("|", args));

        fields();
        factory();
        views();
        set();
    }

    static void fields() {
        // Native order and 80 bytes, which is room for two 40-byte records.
        ByteBuffer bb = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder());
        Particle p = MappedObjectFactory.map(Particle.class, bb);
        check(p.sizeof() == 40 && p.alignment() == 8 && MappedObjectFactory.sizeof(Tex.class) == 8);
        // Record 1 starts at byte 40, so each write lands at 40 plus the field's offset, e.g. d at
        // 72.
        p.index(1);
        p.b = 1;
        p.s = 2;
        p.c = 'c';
        p.i = 4;
        // Values use high bytes, e.g. 5L << 40, so a write cut to a narrower type fails the check.
        p.l = 5L << 40;
        p.f = 6.5f;
        p.d = 7.25;
        check(bb.get(40) == 1 && bb.getShort(42) == 2 && bb.getChar(44) == 'c' && bb.getInt(48) == 4
                && bb.getLong(56) == 5L << 40 && bb.getFloat(64) == 6.5f && bb.getDouble(72) == 7.25);
        // These reads go through the generated $get_ accessors, the ones above through ByteBuffer,
        // so both paths must agree.
        check(p.b == 1 && p.s == 2 && p.c == 'c' && p.i == 4 && p.l == 5L << 40 && p.f == 6.5f && p.d == 7.25);
        System.out.println("fields ok");
    }

    static void factory() {
        // With stride argument 0 the test expects the 40-byte sizeof as stride; with 48 it expects
        // 10 * 48 = 480 bytes.
        Particle paged = MappedObjectFactory.allocateAndMap(Particle.class, 10, 0, true);
        check(paged.stride() == 40 && paged.elements() == 10 && MappedObjectMemory.isPageAligned(paged.buffer()));
        Particle wide = MappedObjectFactory.allocateAndMap(Particle.class, 10, 48, false);
        check(wide.stride() == 48 && wide.elements() == 10 && wide.buffer().capacity() == 480);

        refuses(IllegalArgumentException.class, () -> MappedObjectFactory.createBufferFor(Particle.class, 0, 0, false));
        refuses(IllegalArgumentException.class, () -> new Particle(ByteBuffer.allocate(80)));
        // a new direct buffer is big-endian, not this machine's order
        refuses(IllegalArgumentException.class, () -> new Particle(ByteBuffer.allocateDirect(80)));
        // 32 is below sizeof 40; 44 is above it but not a multiple of alignment 8.
        refuses(IllegalArgumentException.class, () -> paged.stride(32));
        refuses(IllegalArgumentException.class, () -> paged.stride(44));
        // Once the view has moved off index 0, changing the stride throws IllegalStateException
        // instead.
        paged.index(1);
        refuses(IllegalStateException.class, () -> paged.stride(80));
        System.out.println("factory ok");
    }

    static void views() {
        Particle v = MappedObjectFactory.allocateAndMap(Particle.class, 4, 0, false);
        // With checks off, index 4 is accepted though it lies at the 160-byte end (4 * 40).
        MappedConfig.BOUNDS_CHECKS = false;
        v.index(4);
        check(v.position() == 160);

        // With checks on, index 2 is byte 80 and next gives 3. Another next would reach 160 and
        // overflows, position 40 is index 1, and -40 underflows.
        MappedConfig.BOUNDS_CHECKS = true;
        v.index(2);
        check(v.position() == 80 && v.index() == 2);
        v.next();
        check(v.index() == 3);
        refuses(BufferOverflowException.class, v::next);
        v.position(40);
        check(v.index() == 1);
        refuses(BufferUnderflowException.class, () -> v.position(-40));
        v.reset();
        check(v.index() == 0);

        // i = 33 goes into record 3; the slice of two records from index 2 holds that record at
        // its index 1, so after next it reads 33.
        v.index(3);
        v.i = 33;
        Particle tail = v.sliceIndex(2, 2);
        check(tail.elements() == 2 && tail.index() == 0);
        tail.next();
        check(tail.i == 33);
        // The test expects 40 and 160 against a 160-byte buffer to overflow.
        refuses(BufferOverflowException.class, () -> v.slicePosition(40, 160));
        System.out.println("views ok");
    }

    static void set() {
        // 320 bytes at 32 per record gives texcoord 10 elements.
        ByteBuffer bb = ByteBuffer.allocateDirect(320).order(ByteOrder.nativeOrder());
        Mesh mesh = new Mesh(bb);
        check(mesh.sizeof() == 32 && mesh.vertex.stride() == 32 && mesh.texcoord.elements() == 10);
        // index on the set moves every member; record 3 starts at 3 * 32 = 96, so the members'
        // first floats sit at 96, 108 and 120.
        mesh.index(3);
        check(mesh.vertex.index() == 3 && mesh.normal.index() == 3 && mesh.texcoord.index() == 3);
        mesh.vertex.x = 1;
        mesh.normal.x = 2;
        mesh.texcoord.u = 3;
        check(bb.getFloat(96) == 1 && bb.getFloat(108) == 2 && bb.getFloat(120) == 3);
        check(mesh.toString().contains(mesh.normal.toDetailedString()));
        System.out.println("set ok");
    }

    static void check(boolean ok) {
        if (!ok)
            throw new AssertionError();
    }

    /**
     * An exception of another type, or none at all, ends in an AssertionError naming the expected
     * type; the unexpected exception itself is dropped.
     */
    static void refuses(Class<? extends Exception> expected, Runnable action) {
        try {
            action.run();
        } catch (Exception exc) {
            if (expected.isInstance(exc))
                return;
        }
        throw new AssertionError(expected);
    }
}
