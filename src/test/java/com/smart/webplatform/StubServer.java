/*
 * Runs a Java source file from stubs/servers as a separate JVM process on a given port. A daemon
 * thread collects the process's merged output line by line into a queue, and tests wait for a
 * matching line while the Robolectric main looper keeps running, so the app under test goes on
 * working. Tests call freePort, construct a server, await lines or send input, then stop it in a
 * finally block.
 */
package com.smart.webplatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** A stand-in server of stubs/servers run as its README says, on 127.0.0.1; its output lines are read back. */
public class StubServer {
    public final int port;
    private final Process process;
    private final Writer input;
    /**
     * Filled by the reader thread and drained by awaitLine; lines that don't match are consumed,
     * so a later wait sees only newer output.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public static int freePort() throws IOException {
        // Port 0 lets the system pick an unused port, and the socket is closed before returning so
        // that the server process can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    public StubServer(String source, int port, String... args) throws Exception {
        this.port = port;
        String[] command = new String[3 + args.length];
        // The JVM running the tests launches the file in single-file source mode, so the command
        // is java, the source path, the port, then any extra arguments.
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "stubs/servers/" + source;
        command[2] = String.valueOf(port);
        System.arraycopy(args, 0, command, 3, args.length);
        // Merging stderr means compile errors and stack traces from the process appear among the
        // lines an AssertionError reports.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so a process that never closes its output can't keep the test JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the process reports that it is listening; the limit is 60 seconds instead
        // of 15 because starting includes compiling the source.
        awaitLine(" on 127.0.0.1:", 60_000);
    }

    /** Types a line on the server's standard input. */
    public void send(String line) throws IOException {
        input.write(line + "\n");
        // Flushing sends the line at once instead of leaving it in the writer's buffer.
        input.flush();
    }

    /** Waits, running the app's main looper, for the next output line that contains text. */
    public String awaitLine(String text) throws InterruptedException {
        return awaitLine(text, 15_000);
    }

    private String awaitLine(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        StringBuilder seen = new StringBuilder();
        while (System.currentTimeMillis() < end) {
            // Polling in 20 ms slices instead of blocking lets the loop run the main looper
            // between lines, so app code that posts to the UI thread keeps moving while the test
            // waits.
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line != null && line.contains(text)) {
                return line;
            }
            if (line != null) {
                seen.append('\n').append(line);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("the server printed no line with " + text + "; it printed:" + seen);
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // Waiting for the exit means the process and its port are gone before the next test picks
        // a port.
        process.waitFor();
    }

    /** Runs the app's main looper until condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 750 rounds of idling plus a 20 ms sleep, roughly 15 seconds, the same budget
        // awaitLine uses.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, because the last round may have made the condition
        // true.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met");
        }
    }
}
