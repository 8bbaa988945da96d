/*
 * Stand-in server: what the host prints. Every line (messages, log records, the host's own notes)
 * goes through here, colour codes removed; the console echoes it, tests take it line by line.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

final class Out {

    private final List<String> lines = new ArrayList<>();
    /** The console's printer; null in tests, which take the lines instead. */
    private final Consumer<String> echo;

    Out(Consumer<String> echo) {
        this.echo = echo;
        // Every plugin logger hangs below the root logger: its records are printed here only.
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.setLevel(Level.INFO);
        root.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + " ";
                print("[log] " + level + formatter.formatMessage(record));
                for (Throwable failure = record.getThrown(); failure != null; failure = failure.getCause()) {
                    print("[log]   " + failure);
                    StackTraceElement[] trace = failure.getStackTrace();
                    for (int i = 0; i < Math.min(4, trace.length); i++) {
                        print("[log]     at " + trace[i]);
                    }
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    synchronized void print(String line) {
        String plain = line.replaceAll("\u00a7.", "");
        if (echo == null) {
            lines.add(plain);
        } else {
            echo.accept(plain);
        }
    }

    /** The lines printed since the last call. */
    synchronized List<String> take() {
        List<String> taken = new ArrayList<>(lines);
        lines.clear();
        return taken;
    }
}
