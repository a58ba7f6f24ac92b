/*
 * Runs a program's classes from a generated JAR. The parent JVM writes the JAR to a temporary
 * file, puts it first on a new classpath ahead of the current entries, and restarts the given main
 * class in a child JVM with the same input arguments and a marker system property. The child sees
 * the marker, verifies the first classpath entry and returns to its caller, while the parent
 * relays the child's output and exits with the child's exit code.
 */
package net.mivivel.mapped;

import i2306.Log;
import i2306.MappedClassRewriter;
import i2306.StreamUtil;
import i2306.StringUtil;
import i2306.c61fb0d18f9;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MappedObjectBuilder {
    private MappedObjectBuilder() {
    }

    // ///////////////////////////////////////// WORKFLOW

    public static void composeNewClasspathEntry(File targetFile) throws IOException {
        composeNewClasspathEntry(targetFile, null);
    }

    public static void composeNewClasspathEntry(File targetFile, List<File> forcedClasses) throws IOException {
        MappedClassRewriter.generateJAR(targetFile, forcedClasses);
    }

    public static void fork(Class<?> mainClass, String[] args) throws IOException {
        c61fb0d18f9.i230613af365173("");
        // A child started by this method carries the property set to true, so it takes this branch
        // and returns instead of forking again.
        if (System.getProperty("net.mivivel.mapped.forked", c61fb0d18f9.i230613af365173(""))
                .equals("true")) {
            Log.log(c61fb0d18f9.i230613af365173(""));
            String classpath = MappedClassRewriter.RUNTIME_BEAN.getClassPath();
            // The generated JAR was placed first on the child's classpath, so the text before the
            // first path separator names it.
            String validJar = StringUtil.beforeFirst(classpath, File.pathSeparatorChar);
            MappedClassRewriter.verifyJAR(new File(validJar));
            Log.log(c61fb0d18f9.i230613af365173(""));
            return;
        }

        // create temporary JAR
        File jar = Files.createTempFile(c61fb0d18f9.i230613af365173(""), c61fb0d18f9.i230613af365173("")).toFile();
        // The parent waits for the child below, so the file outlives the child.
        jar.deleteOnExit();

        MappedClassRewriter.generateJAR(jar, null);

        // 1. build classpath
        List<String> urls = new ArrayList<String>();
        // The JAR goes first so the child loads its classes ahead of same-named ones in the
        // existing entries.
        urls.add(jar.getAbsolutePath());
        for (File f : MappedClassRewriter.queryClasspath())
            urls.add(f.getAbsolutePath());

        String cp = StringUtil.join(urls.toArray(new String[urls.size()]), File.pathSeparatorChar);

        // 2. build command line
        String javaExe = MappedClassRewriter.findJavaExecutable();
        List<String> procl = new ArrayList<String>();
        procl.add(javaExe);
        // Reusing the parent's JVM arguments carries its flags over to the child; the marker
        // property comes after them.
        procl.addAll(MappedClassRewriter.RUNTIME_BEAN.getInputArguments());
        procl.add("-Dnet.mivivel.mapped.forked=true");
        procl.add("-cp");
        procl.add(cp);
        procl.add(mainClass.getName());
        procl.addAll(Arrays.asList(args));

        // 3. start process and forward its output
        Log.log(c61fb0d18f9.i230613af365173(""));
        for (String c : procl)
            if (!c.startsWith(c61fb0d18f9.i230613af365173("")))
                Log.log(c61fb0d18f9.i230613af365173("") + c);
        ProcessBuilder fork = new ProcessBuilder(procl);
        // A null directory makes the child start in the parent's working directory.
        fork.directory(null);
        Process proc = fork.start();

        // The child's standard output and error streams both go to this process's standard output.
        StreamUtil.pump(proc.getInputStream(), System.out, true, false);
        StreamUtil.pump(proc.getErrorStream(), System.out, true, false);

        try {
            int exitValue = proc.waitFor();
            Log.log(c61fb0d18f9.i230613af365173("") + exitValue);
            // The parent ends here with the child's exit code; only an interrupted wait logs and
            // returns to the caller.
            System.exit(exitValue);
        } catch (InterruptedException exc) {
            Log.log(c61fb0d18f9.i230613af365173(""));
        }
    }
}
