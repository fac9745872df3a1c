package haus.nightmare;

import haus.nightmare.lib3270j.Telnet3270Client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Test helper: runs the host stand-in ({@code java stubs/Tn3270Host.java}) on free ports of
 * 127.0.0.1, collects its stdout lines and lets tests wait for the lines it logs or for a client's screen.
 */
public final class HostStandIn implements AutoCloseable {

    private final Process process;
    private final int port, tlsPort, nvtPort;
    private final List<String> lines = new ArrayList<>();

    private HostStandIn(Path filesDir) throws IOException {
        port = freePort();
        tlsPort = freePort();
        nvtPort = freePort();
        List<String> cmd = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/Tn3270Host.java", "--port", "" + port, "--tls", "" + tlsPort, "--nvt", "" + nvtPort));
        if (filesDir != null) {
            cmd.add("--files");
            cmd.add(filesDir.toString());
        }
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // The list is also the monitor waitFor sleeps on. notifyAll wakes every waiter
                    // so each one rescans the new line.
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        }, "host-stand-in-out");
        // Daemon, so a reader still blocked on the pipe cannot keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the stand-in without a files directory and waits until it is ready. */
    public static HostStandIn start() throws IOException {
        return start(null);
    }

    /** Starts the stand-in serving {@code filesDir} (may be null) and waits until it is ready. */
    public static HostStandIn start(Path filesDir) throws IOException {
        HostStandIn host = new HostStandIn(filesDir);
        try {
            host.waitFor("^READY$", 60_000);
        } catch (AssertionError e) {
            // Kill the process before rethrowing, so a failed start leaves nothing running.
            host.close();
            throw e;
        }
        return host;
    }

    public int port() { return port; }
    public int tlsPort() { return tlsPort; }
    public int nvtPort() { return nvtPort; }

    /** Returns the first line, logged so far or to come, that contains a match of {@code regex}. */
    public String waitFor(String regex, long millis) {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + millis;
        synchronized (lines) {
            // i survives each wait, so lines already checked are never matched again and only new
            // ones are scanned.
            for (int i = 0; ; ) {
                for (; i < lines.size(); i++) {
                    if (p.matcher(lines.get(i)).find()) {
                        return lines.get(i);
                    }
                }
                // The time left is recomputed after every wake, since a new line that does not
                // match also ends the wait early.
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no line matching '" + regex + "' in:\n" + String.join("\n", lines));
                }
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("interrupted", e);
                }
            }
        }
    }

    /** Waits up to 20 s until the condition holds. */
    public static void await(BooleanSupplier condition, Supplier<?> what) {
        // The condition is tested before the deadline, so a condition that holds on the last poll
        // still passes. Polls every 20 ms.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what.get());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the client's screen shows the text and its keyboard is free. */
    public static void waitScreen(Telnet3270Client c, String text) {
        // Besides the text being visible, the keyboard must be unlocked, or the next key a test
        // sends could be refused. searchString gives -1 when the text is absent.
        await(() -> c.getPS().searchString(text, 0, 0, 1, false) >= 0 && !c.getInputProcessor().isKeyboardLocked(),
                () -> "'" + text + "' on screen:\n" + c.getPS().getString(0, c.getPS().getSize()));
    }

    /** Kills the stand-in. */
    @Override
    public void close() {
        // Does not wait for the process to exit.
        process.destroyForcibly();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
