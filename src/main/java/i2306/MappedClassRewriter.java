/*
 * Builds a JAR of bytecode-rewritten classes from everything on the class path. generateJAR reads
 * every class first, keeping the first of each name. It then scans all of them into ClassInfo
 * records (superclass, instance fields, @MappedType size, @MappedField offsets) before rewriting
 * any, because rewriting one class consults the records of its superclasses and of the classes
 * whose fields it touches. The rewrite adds view-moving methods to MappedObject, sizeof, alignment
 * and static field accessors to its subclasses, and index to MappedSet subclasses. It also turns
 * every GETFIELD or PUTFIELD of a mapped field into a call to the matching accessor, and only
 * changed or forced classes reach the JAR.
 */
package i2306;

import static org.objectweb.asm.Opcodes.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import net.mivivel.mapped.MappedObject;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * Rewrites the mapped classes of the class path with ASM into a JAR that goes first on the class path.
 */
public class MappedClassRewriter {
    private MappedClassRewriter() {
    }

    public static final RuntimeMXBean RUNTIME_BEAN = ManagementFactory.getRuntimeMXBean();

    /**
     * Internal names and descriptors that the scan and the rewrite compare against class-file
     * data; the annotation constants are in descriptor form (L...;) because ASM reports
     * annotations that way.
     */
    private static final String OBJECT = "net/mivivel/mapped/MappedObject";
    private static final String SET = "net/mivivel/mapped/MappedSet";
    private static final String FIELD_ANNOTATION = "Lnet/mivivel/mapped/ann/MappedField;";
    private static final String TYPE_ANNOTATION = "Lnet/mivivel/mapped/ann/MappedType;";
    private static final String UNSAFE = "sun/misc/Unsafe";

    // the field types that map onto native memory, and their sizes in bytes
    private static final String TYPES = "BSCIJFD";
    /**
     * Indexed in step with TYPES: descriptor D has size SIZES[TYPES.indexOf(D)], e.g. J at index 4
     * gives 8. Z is absent, so boolean fields never map.
     */
    private static final int[] SIZES = { 1, 2, 2, 4, 8, 4, 8 };

    /**
     * Keeps the class path order and drops empty entries, such as the one a doubled or trailing
     * separator leaves.
     */
    public static List<File> queryClasspath() {
        List<File> files = new ArrayList<File>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            if (!entry.isEmpty())
                files.add(new File(entry));
        return files;
    }

    /**
     * Path of the java launcher of the running JVM, so a child process runs on the same runtime.
     */
    public static String findJavaExecutable() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /**
     * Resolves the file or directory MappedObject was actually loaded from and compares canonical
     * paths, so relative paths and symbolic links still match; any other origin throws
     * IllegalStateException.
     */
    public static void verifyJAR(File jar) throws IOException {
        URI loadedFrom = URI.create(MappedObject.class.getProtectionDomain().getCodeSource().getLocation().toString());
        if (!new File(loadedFrom).getCanonicalFile().equals(jar.getCanonicalFile()))
            throw new IllegalStateException(c61fb0d18f9.i230613af365173(""));
    }

    /**
     * Forced classes are read from the given files and replace any class path copy of the same
     * name, keeping that copy's place in the map. A forced class is still rewritten, and is
     * written unrewritten only where the rewrite changes nothing.
     */
    public static void generateJAR(File targetFile, List<File> forcedClasses) throws IOException {
        Map<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
        for (File entry : queryClasspath())
            readClasses(entry, classes);
        Set<String> forced = new HashSet<String>();
        if (forcedClasses != null)
            for (File f : forcedClasses) {
                byte[] bytes = Files.readAllBytes(f.toPath());
                String name = new ClassReader(bytes).getClassName();
                classes.put(name, bytes);
                forced.add(name);
            }

        // Every class is scanned before any is rewritten, because rewrite walks superclass chains
        // and the field declarations of other classes through infos; a class missing from the map
        // ends those walks early.
        Map<String, ClassInfo> infos = new HashMap<String, ClassInfo>();
        for (byte[] bytes : classes.values())
            scan(bytes, infos);

        // FileOutputStream truncates an existing targetFile; entries follow class path order, each
        // named by internal name plus .class, e.g. net/mivivel/mapped/MappedObject.class.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(targetFile))) {
            for (Map.Entry<String, byte[]> e : classes.entrySet()) {
                byte[] rewritten = rewrite(e.getValue(), infos);
                if (rewritten == null && forced.contains(e.getKey()))
                    rewritten = e.getValue();
                if (rewritten != null) {
                    jar.putNextEntry(new JarEntry(e.getKey() + ".class"));
                    jar.write(rewritten);
                }
            }
        }
    }

    // the first class of each name on the class path wins, as for a class loader
    private static void readClasses(File entry, Map<String, byte[]> classes) throws IOException {
        // Directories are walked recursively and JARs read entry by entry; an entry that is
        // neither, such as a missing path, adds nothing. Entries under META-INF/ are skipped, so
        // versioned copies in a multi-release JAR never shadow the main ones.
        if (entry.isDirectory()) {
            try (Stream<Path> paths = Files.walk(entry.toPath())) {
                for (Path p : (Iterable<Path>) paths::iterator)
                    if (p.toString().endsWith(".class"))
                        putClass(Files.readAllBytes(p), classes);
            }
        } else if (entry.isFile()) {
            try (JarFile jar = new JarFile(entry)) {
                for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                    JarEntry je = en.nextElement();
                    if (je.getName().endsWith(".class") && !je.getName().startsWith("META-INF/"))
                        putClass(jar.getInputStream(je).readAllBytes(), classes);
                }
            }
        }
    }

    /**
     * The key is the internal name read from the bytes, not the file path, so a class stored under
     * an unexpected path still lands under its real name.
     */
    private static void putClass(byte[] bytes, Map<String, byte[]> classes) {
        classes.putIfAbsent(new ClassReader(bytes).getClassName(), bytes);
    }

    // ///////////////////////////////////////// SCAN

    private static class ClassInfo {
        /**
         * Internal name of the superclass; chains end where a superclass is not in infos, as with
         * JDK classes, which are not on java.class.path.
         */
        String superName;
        int sizeof = -1; // @MappedType, if any
        final Map<String, String> fields = new LinkedHashMap<String, String>(); // instance field -> descriptor
        /**
         * Only fields whose descriptor is one of TYPES get an offset; inherited fields stay in
         * their declaring class's record.
         */
        final Map<String, Integer> offsets = new LinkedHashMap<String, Integer>(); // @MappedField -> offset
    }

    /**
     * Reads only declarations (code, debug data and frames skipped) and records one ClassInfo
     * under the class's internal name; generateJAR passes each name once.
     */
    private static void scan(byte[] bytes, Map<String, ClassInfo> infos) {
        ClassInfo info = new ClassInfo();
        new ClassReader(bytes).accept(new ClassVisitor(ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName,
                    String[] interfaces) {
                info.superName = superName;
                infos.put(name, info);
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                return descriptor.equals(TYPE_ANNOTATION) ? intValue(v -> info.sizeof = v) : null;
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature,
                    Object value) {
                // Static fields are left out of fields entirely, so mappedFieldOwner and
                // addSetIndex see instance fields only.
                if ((access & ACC_STATIC) != 0)
                    return null;
                info.fields.put(name, descriptor);
                return new FieldVisitor(ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        // TYPES.contains works as a primitive test: no reference or array
                        // descriptor is a substring of BSCIJFD, and Z is not in it.
                        if (annotation.equals(FIELD_ANNOTATION) && TYPES.contains(descriptor))
                            return intValue(v -> info.offsets.put(name, v));
                        return null;
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /**
     * Feeds every element value of the annotation to target as an Integer, whatever the element's
     * name. An element left at its default is not written at the use site, so target is never
     * called and the record keeps its initial state: -1 for sizeof, no offset entry.
     */
    private static AnnotationVisitor intValue(IntConsumer target) {
        return new AnnotationVisitor(ASM9) {
            @Override
            public void visit(String name, Object value) {
                target.accept((Integer) value);
            }
        };
    }

    /**
     * True only for a strict subclass: the loop tests each class's superName, so
     * extendsClass(infos, OBJECT, OBJECT) is false. The walk stops at the first superclass missing
     * from infos.
     */
    private static boolean extendsClass(Map<String, ClassInfo> infos, String name, String base) {
        for (ClassInfo info = infos.get(name); info != null; info = infos.get(info.superName))
            if (base.equals(info.superName))
                return true;
        return false;
    }

    // the mapped object class that declares the field reached through owner, or null
    private static String mappedFieldOwner(Map<String, ClassInfo> infos, String owner, String name) {
        for (String c = owner; infos.containsKey(c); c = infos.get(c).superName)
            if (infos.get(c).fields.containsKey(name))
                return infos.get(c).offsets.containsKey(name) && extendsClass(infos, c, OBJECT) ? c : null;
        return null;
    }

    // ///////////////////////////////////////// REWRITE

    /**
     * The rewritten class, or null where nothing in it changes.
     */
    private static byte[] rewrite(byte[] bytes, Map<String, ClassInfo> infos) {
        ClassReader reader = new ClassReader(bytes);
        String name = reader.getClassName();
        // method name + descriptor -> code that replaces or adds it
        Map<String, Consumer<MethodVisitor>> bodies = new LinkedHashMap<String, Consumer<MethodVisitor>>();
        // At most one kind applies; MappedObject itself is matched by name because extendsClass
        // excludes the base class.
        if (name.equals(OBJECT))
            addViewMethods(bodies);
        else if (extendsClass(infos, name, OBJECT))
            addMappedMethods(bodies, name, infos);
        else if (extendsClass(infos, name, SET))
            addSetIndex(bodies, name, infos);
        // A one-element array so the anonymous visitors can set it. It starts true when methods
        // will be added or replaced, and any mapped field access sets it later.
        boolean[] changed = { !bodies.isEmpty() };

        // COMPUTE_MAXS recomputes stack and local sizes, which is why emit passes zeros to
        // visitMaxs. Frames are not computed, so generated code with a branch declares its own
        // frame; existing frames stay valid because each replaced field instruction keeps the same
        // stack shape.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        // Flags 0 keep code, debug data and the original frames, so they pass to the writer
        // unchanged.
        reader.accept(new ClassVisitor(ASM9, writer) {
            @Override
            public FieldVisitor visitField(int access, String field, String descriptor, String signature,
                    Object value) {
                // mapped field accessors in other classes read the view address
                if (name.equals(OBJECT) && field.equals("$viewAddress"))
                    access = access & ~ACC_PRIVATE | ACC_PUBLIC;
                return super.visitField(access, field, descriptor, signature, value);
            }

            @Override
            public MethodVisitor visitMethod(int access, String method, String descriptor, String signature,
                    String[] exceptions) {
                // The writer's method is created first with the original access flags; when a body
                // replaces it, the generated code goes into it and returning null makes the reader
                // skip the original code.
                MethodVisitor mv = super.visitMethod(access, method, descriptor, signature, exceptions);
                // Removing the key marks the method as declared, so visitEnd adds only bodies the
                // class lacks.
                Consumer<MethodVisitor> body = bodies.remove(method + descriptor);
                if (body != null) {
                    emit(mv, body);
                    return null;
                }
                return new MethodVisitor(ASM9, mv) {
                    @Override
                    public void visitFieldInsn(int opcode, String owner, String field, String descriptor) {
                        // GETFIELD becomes INVOKESTATIC $get_field(owner)T and PUTFIELD becomes
                        // $put_field(owner, T)V, both on the declaring class. The stack goes from
                        // object to value, or from object and value to nothing, just as with the
                        // field instruction. E.g. a read of f on MappedProgram$Particle calls its
                        // $get_f with descriptor (L...Particle;)F, even when the instruction names
                        // a subclass.
                        String mapped = opcode == GETFIELD || opcode == PUTFIELD
                                ? mappedFieldOwner(infos, owner, field)
                                : null;
                        if (mapped == null) {
                            super.visitFieldInsn(opcode, owner, field, descriptor);
                            return;
                        }
                        changed[0] = true;
                        if (opcode == GETFIELD)
                            super.visitMethodInsn(INVOKESTATIC, mapped, "$get_" + field,
                                    "(L" + mapped + ";)" + descriptor, false);
                        else
                            super.visitMethodInsn(INVOKESTATIC, mapped, "$put_" + field,
                                    "(L" + mapped + ";" + descriptor + ")V", false);
                    }
                };
            }

            @Override
            public void visitEnd() {
                // Bodies still left are methods the class does not declare: keys starting with $
                // become public static synthetic accessors, the others public instance methods.
                // The key splits at the first '(', so $get_f(LA;)F gives the name $get_f and the
                // descriptor (LA;)F.
                for (Map.Entry<String, Consumer<MethodVisitor>> e : bodies.entrySet()) {
                    String key = e.getKey();
                    int split = key.indexOf('(');
                    int access = key.startsWith("$") ? ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC : ACC_PUBLIC;
                    emit(super.visitMethod(access, key.substring(0, split), key.substring(split), null, null),
                            e.getValue());
                }
                super.visitEnd();
            }
        }, 0);
        // null tells generateJAR the class needs no entry unless it is forced.
        return changed[0] ? writer.toByteArray() : null;
    }

    /**
     * Wraps a body in the visitCode, visitMaxs and visitEnd calls ASM requires around method code;
     * the zero maxima are replaced under COMPUTE_MAXS.
     */
    private static void emit(MethodVisitor mv, Consumer<MethodVisitor> body) {
        mv.visitCode();
        body.accept(mv);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    // MappedObject: assign, position, index and next move the view over the buffer
    private static void addViewMethods(Map<String, Consumer<MethodVisitor>> bodies) {
        // Stack trace: this, this, address; DUP2_X1 copies the long under the top this, giving
        // this, address, this, address. The two PUTFIELDs then set $viewAddress and $baseAddress
        // to the same buffer address.
        bodies.put("assign(Ljava/nio/ByteBuffer;)V", mv -> {
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKESTATIC, "i2306/UnsafeUtil", "getBufferBaseAddress",
                    "(Ljava/nio/ByteBuffer;)J", false);
            mv.visitInsn(DUP2_X1);
            mv.visitFieldInsn(PUTFIELD, OBJECT, "$viewAddress", "J");
            mv.visitFieldInsn(PUTFIELD, OBJECT, "$baseAddress", "J");
            mv.visitInsn(RETURN);
        });
        // MappedConfig.BOUNDS_CHECKS is read on every call, so changing it takes effect at once.
        // The F_SAME frame at the label is required because frames are not computed; there the
        // locals are only this and the long in slots 1-2.
        bodies.put("position(J)V", mv -> {
            Label unchecked = new Label();
            mv.visitFieldInsn(GETSTATIC, "i2306/MappedConfig", "BOUNDS_CHECKS", "Z");
            mv.visitJumpInsn(IFEQ, unchecked);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(LLOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, OBJECT, "positionChecked", "(J)V", false);
            mv.visitInsn(RETURN);
            mv.visitLabel(unchecked);
            mv.visitFrame(F_SAME, 0, null, 0, null);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(LLOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, OBJECT, "positionUnchecked", "(J)V", false);
            mv.visitInsn(RETURN);
        });
        // position(index * stride) in long arithmetic: I2L before LMUL keeps e.g. index 100000000
        // with stride 40 from overflowing int. Index 3 with stride 40 gives position(120).
        bodies.put("index(I)V", mv -> {
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ILOAD, 1);
            mv.visitInsn(I2L);
            pushStride(mv);
            mv.visitInsn(LMUL);
            mv.visitMethodInsn(INVOKEVIRTUAL, OBJECT, "position", "(J)V", false);
            mv.visitInsn(RETURN);
        });
        // position(position() + stride) through the virtual position(J), so bounds checks apply
        // here too; with stride 40, position 80 becomes 120.
        bodies.put("next()V", mv -> {
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, OBJECT, "position", "()J", false);
            pushStride(mv);
            mv.visitInsn(LADD);
            mv.visitMethodInsn(INVOKEVIRTUAL, OBJECT, "position", "(J)V", false);
            mv.visitInsn(RETURN);
        });
    }

    /**
     * Pushes this.stride() widened to long; the object must be in local 0.
     */
    private static void pushStride(MethodVisitor mv) {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, OBJECT, "stride", "()I", false);
        mv.visitInsn(I2L);
    }

    // a MappedObject subclass: sizeof, alignment, and an accessor pair for each of its mapped fields
    private static void addMappedMethods(Map<String, Consumer<MethodVisitor>> bodies, String name,
            Map<String, ClassInfo> infos) {
        // Walks the class and its superclasses so inherited mapped fields count: end is the
        // largest offset + size and alignment the largest field size. For MappedProgram's
        // Particle, d at 32 with 8 bytes gives end 40 and alignment 8; end is never rounded up to
        // alignment.
        int end = 0, alignment = 1;
        for (String c = name; infos.containsKey(c); c = infos.get(c).superName)
            for (Map.Entry<String, Integer> e : infos.get(c).offsets.entrySet()) {
                int size = SIZES[TYPES.indexOf(infos.get(c).fields.get(e.getKey()))];
                end = Math.max(end, e.getValue() + size);
                alignment = Math.max(alignment, size);
            }
        ClassInfo info = infos.get(name);
        // Only this class's own @MappedType sizeof counts, never a superclass's; MappedProgram's
        // Tex declares 8 although its one float ends at 4.
        bodies.put("sizeof()I", returnInt(info.sizeof >= 0 ? info.sizeof : end));
        bodies.put("alignment()I", returnInt(alignment));

        // Accessors are made only for fields this class declares; inherited fields use their
        // declaring class's accessors, which matches mappedFieldOwner.
        for (Map.Entry<String, Integer> e : info.offsets.entrySet()) {
            String field = e.getKey(), descriptor = info.fields.get(field);
            Type type = Type.getType(descriptor);
            // The capitalised Java type name picks the Unsafe method: float gives getFloat(J)F and
            // putFloat(JF)V, and char gives getChar.
            String kind = type.getClassName().substring(0, 1).toUpperCase() + type.getClassName().substring(1);
            // Held as a long so the LDC in pushAddress pushes a long that LADD can add to the
            // address.
            long offset = e.getValue();
            bodies.put("$get_" + field + "(L" + name + ";)" + descriptor, mv -> {
                pushAddress(mv, offset);
                mv.visitMethodInsn(INVOKEVIRTUAL, UNSAFE, "get" + kind, "(J)" + descriptor, false);
                // getOpcode maps IRETURN to the return for the type: FRETURN for float, LRETURN
                // for long, IRETURN for byte, short, char and int.
                mv.visitInsn(type.getOpcode(IRETURN));
            });
            bodies.put("$put_" + field + "(L" + name + ";" + descriptor + ")V", mv -> {
                pushAddress(mv, offset);
                // The value sits in local 1 of the static accessor, after the object in 0; a long
                // or double fills slots 1-2.
                mv.visitVarInsn(type.getOpcode(ILOAD), 1);
                mv.visitMethodInsn(INVOKEVIRTUAL, UNSAFE, "put" + kind, "(J" + descriptor + ")V", false);
                mv.visitInsn(RETURN);
            });
        }
    }

    /**
     * The value is computed at rewrite time and baked into the method as a constant.
     */
    private static Consumer<MethodVisitor> returnInt(int value) {
        return mv -> {
            mv.visitLdcInsn(value);
            mv.visitInsn(IRETURN);
        };
    }

    // pushes the Unsafe and the address of the field at offset in the view of the object in local 0
    private static void pushAddress(MethodVisitor mv, long offset) {
        // Leaves Unsafe, then viewAddress + offset as a long, ready for Unsafe's absolute-address
        // get and put methods.
        mv.visitFieldInsn(GETSTATIC, "i2306/UnsafeUtil", "UNSAFE", "L" + UNSAFE + ";");
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, OBJECT, "$viewAddress", "J");
        mv.visitLdcInsn(offset);
        mv.visitInsn(LADD);
    }

    // a MappedSet subclass: index moves each of its member views
    private static void addSetIndex(Map<String, Consumer<MethodVisitor>> bodies, String name,
            Map<String, ClassInfo> infos) {
        // Covers only fields the set class itself declares, in declaration order; types that are
        // not strict MappedObject subclasses, including arrays and MappedObject itself, are
        // skipped. For each member it emits this.field.index(i), with the field's own type as
        // owner.
        bodies.put("index(I)V", mv -> {
            for (Map.Entry<String, String> e : infos.get(name).fields.entrySet()) {
                Type type = Type.getType(e.getValue());
                if (type.getSort() != Type.OBJECT || !extendsClass(infos, type.getInternalName(), OBJECT))
                    continue;
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, name, e.getKey(), e.getValue());
                mv.visitVarInsn(ILOAD, 1);
                mv.visitMethodInsn(INVOKEVIRTUAL, type.getInternalName(), "index", "(I)V", false);
            }
            mv.visitInsn(RETURN);
        });
    }
}
