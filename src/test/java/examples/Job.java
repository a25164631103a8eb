/*
 * Runs an example main class in a child JVM that uses the test's own JVM executable and classpath,
 * with stderr merged into stdout, while a daemon thread appends each output line to a shared list
 * and wakes any waiter. await, count and lines read that list under its monitor. exit waits for
 * the program to end by itself, type writes a line to its stdin, and close kills the process
 * together with its descendants.
 */
package examples;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An example program run in its own JVM from the test classpath, its output (stdout and stderr) collected by line.
 */
final class Job implements AutoCloseable {
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    private Job(Process process) {
        this.process = process;
        // The hook kills the child forcibly if the test JVM exits without close having been
        // called, so no example outlives the test run.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        // notifyAll wakes every await blocked in lines.wait, which then counts the
                        // matching lines again.
                        lines.notifyAll();
                    }
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts a main class; options beginning with -D go to the JVM. */
    static Job start(File directory, String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        List<String> programArgs = new ArrayList<>(List.of(mainClass));
        // Arguments beginning with -D go before the main class, because the JVM reads system
        // properties only there: ("Main", "-Dx=1", "a") gives java -cp <classpath> -Dx=1 Main a.
        for (String arg : args) {
            (arg.startsWith("-D") ? command : programArgs).add(arg);
        }
        command.addAll(programArgs);
        // A null directory runs the child in the test JVM's working directory.
        return new Job(new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start());
    }

    static Job start(String mainClass, String... args) throws IOException {
        return start(null, mainClass, args);
    }

    /** Waits until the output holds at least count lines containing text. */
    void await(String text, int count, long seconds) throws InterruptedException {
        // The deadline is fixed once, so the whole wait stays within seconds even when lines that
        // don't match wake it.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        synchronized (lines) {
            while (count(text) < count) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    fail("Waited " + seconds + " s for " + count + " lines with '" + text + "', output:\n"
                            + String.join("\n", lines));
                }
                // wait releases the monitor so the reader can append. remaining is positive here,
                // which matters because wait(0) would wait without limit.
                lines.wait(remaining);
            }
        }
    }

    void await(String text, long seconds) throws InterruptedException {
        await(text, 1, seconds);
    }

    long count(String text) {
        synchronized (lines) {
            // contains means a line holding text twice still counts once.
            return lines.stream().filter(line -> line.contains(text)).count();
        }
    }

    /** The lines containing text, each from text on. */
    List<String> lines(String text) {
        synchronized (lines) {
            // Each line is cut from the first occurrence of text. With "" every line comes back
            // whole, which exit uses to print the output.
            return lines.stream().filter(line -> line.contains(text)).map(line -> line.substring(line.indexOf(text)))
                    .toList();
        }
    }

    /** Waits for the program to end by itself and returns its exit code. */
    int exit(long seconds) throws InterruptedException {
        // fail throws, so exitValue is only reached once the process has ended.
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            fail("Still running after " + seconds + " s, output:\n" + String.join("\n", lines("")));
        }
        return process.exitValue();
    }

    void type(String line) throws IOException {
        // The writer is flushed and never closed, because closing it would close the child's stdin
        // and prevent any later type.
        Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        in.write(line + System.lineSeparator());
        in.flush();
    }

    @Override
    public void close() {
        // Descendants are collected while the parent still lives, before it is destroyed.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
