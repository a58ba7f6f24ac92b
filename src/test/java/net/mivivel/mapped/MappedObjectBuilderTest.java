/*
 * Checks the mapping end to end in separate JVMs: each test launches a class with a chosen class
 * path and arguments, captures its combined output and exit code, and asserts on printed lines.
 * The demo runs from the build directories, MappedProgram runs through fork, and a composed JAR
 * placed first on the class path is checked both for behaviour and for which classes it holds.
 */
package net.mivivel.mapped;

import i2306.MappedClassRewriter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts programs in child JVMs, as a user does.
 */
class MappedObjectBuilderTest {
    private static final String CLASSPATH = System.getProperty("java.class.path");

    private static String run(String classpath, String... args) throws Exception {
        return run(0, classpath, args);
    }

    /**
     * Reads all output before waitFor, so a child that fills the pipe cannot block. Line
     * separators become \n so the assertions hold on any platform, and the output serves as the
     * failure message.
     */
    private static String run(int exitValue, String classpath, String... args) throws Exception {
        List<String> command = new ArrayList<String>(List.of(MappedClassRewriter.findJavaExecutable(), "-cp", classpath));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes()).replace(System.lineSeparator(), "\n");
        assertEquals(exitValue, process.waitFor(), out);
        return out;
    }

    /**
     * Each group's line must appear whole, between newlines, so a partial match does not count.
     */
    private static void assertChecksPass(String out) {
        for (String group : List.of("fields", "factory", "views", "set"))
            assertTrue(out.contains("\n" + group + " ok\n"), out);
    }

    @Test
    void demoRunsAsTheReadmeStartsIt() throws Exception {
        String out = run("target/classes" + File.pathSeparator + "target/lib/*",
                "net.mivivel.mapped.demo.MappedObjectDemo");
        // name, sizeof, stride, position, index and elements, then the base address
        assertTrue(out.contains("\nVec31212005461"), out);
        assertTrue(out.contains("\nVec312121604413375461"), out);
        assertTrue(out.contains("\nJ`~t<\n"), out);
    }

    @Test
    void forkRelaunchesTheProgramWithItsArguments() throws Exception {
        // "a b" is a single argument; the expected line shows it arrives intact, space included.
        String out = run(CLASSPATH, MappedProgram.class.getName(), "fork", "a b");
        assertTrue(out.contains("\nargs fork|a b\n"), out);
        assertChecksPass(out);
        // the child's failure is the parent's
        run(3, CLASSPATH, MappedProgram.class.getName(), "fork", "exit");
    }

    @Test
    void composedJarFirstOnTheClassPathMapsWithoutFork(@TempDir Path dir) throws Exception {
        // Built in a temporary directory; each compose call overwrites the same file.
        File jar = dir.resolve("mapped.jar").toFile();
        MappedObjectBuilder.composeNewClasspathEntry(jar);
        assertChecksPass(run(jar + File.pathSeparator + CLASSPATH, MappedProgram.class.getName()));

        // a class that the rewriting leaves as it is goes into the JAR only when forced
        String unchanged = "net/mivivel/mapped/MappedObjectMemory.class";
        try (JarFile plain = new JarFile(jar)) {
            assertNull(plain.getEntry(unchanged));
        }
        MappedObjectBuilder.composeNewClasspathEntry(jar, List.of(new File("target/classes/" + unchanged)));
        try (JarFile forced = new JarFile(jar)) {
            assertNotNull(forced.getEntry(unchanged));
            assertNotNull(forced.getEntry("net/mivivel/mapped/MappedObject.class"));
        }
    }
}
