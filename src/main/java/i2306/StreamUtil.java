/*
 * Copies an input stream to a print stream, either on the caller's thread or on a new thread whose
 * end a shutdown hook waits for.
 */
package i2306;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;

public class StreamUtil {
    private StreamUtil() {
    }

    /**
     * Copies the stream into the print stream, on a thread of its own when async; a copy on its own thread
     * is finished before the JVM exits.
     */
    public static void pump(InputStream in, PrintStream out, boolean async, boolean close) {
        if (!async) {
            copy(in, out, close);
            return;
        }
        Thread copier = new Thread(() -> copy(in, out, close));
        copier.start();
        // The hook joins the copier, so at exit the JVM waits until the input reaches its end; an
        // interrupt restores the flag and stops the wait.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                copier.join();
            } catch (InterruptedException exc) {
                Thread.currentThread().interrupt();
            }
        }));
    }

    private static void copy(InputStream in, PrintStream out, boolean close) {
        try {
            // PrintStream records its own write errors for checkError instead of throwing, so an
            // IOException here comes from reading in; on a copier thread it ends that thread.
            in.transferTo(out);
            out.flush();
            if (close)
                out.close();
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }
}
