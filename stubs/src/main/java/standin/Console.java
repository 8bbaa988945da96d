/*
 * Stand-in server: the console. Starts the host with the plugin's jar, keeps a main thread of 20
 * ticks a second and runs one command a line from standard input (a piped script too), each line
 * followed by a tick; at the end of the input, or on stop, the plugin is disabled and the console
 * exits.
 *
 * Usage: java -cp <stubs and libraries> standin.Console <plugin jar> [run folder]
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Console {

    /** Put in the queue when the input ends. */
    private static final String END = "\u0000end";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: standin.Console <plugin jar> [run folder]");
            System.exit(2);
        }
        File jar = new File(args[0]);
        File run = new File(args.length > 1 ? args[1] : "run");
        // Echo the commands when they do not come from a person at a terminal, so the output reads as a session.
        boolean echo = System.console() == null;
        Host host = new Host(run, System.out::println);
        URLClassLoader[] current = new URLClassLoader[1];
        host.enable(() -> {
            try {
                if (current[0] != null) {
                    current[0].close();
                }
                current[0] = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader());
                return current[0];
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("console input failed: " + e);
            }
            lines.add(END);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (!host.stopped()) {
            if (System.nanoTime() >= next) {
                host.tick(1);
                next += 50_000_000L;
                continue;
            }
            String line = lines.poll(next - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (line == END) {
                host.run("stop");
            } else if (line != null) {
                if (echo && !line.isBlank()) {
                    System.out.println("> " + line);
                }
                host.run(line);
                // Every line gets a tick of its own, so a script sees what the line scheduled for
                // the next tick before its next line runs; time spent in a line is not made up for.
                host.tick(1);
                next = System.nanoTime() + 50_000_000L;
            }
        }
        System.exit(0);
    }
}
