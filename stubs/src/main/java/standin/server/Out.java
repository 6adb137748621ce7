// Stand-in server (host side, not an API stand-in): the single place every printed line goes through.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Prints lines plainly (colour codes stripped) and can capture them for {@link StandInServer#run}. */
final class Out {
    private static final Pattern COLOUR = Pattern.compile("[\u00a7&][0-9a-fA-Fk-oK-OrRxX]");

    private final PrintStream target;
    private StringBuilder capture;

    Out(PrintStream target) {
        this.target = target;
    }

    static String strip(String s) {
        return s == null ? "" : COLOUR.matcher(s).replaceAll("");
    }

    /** Prints each line of {@code text} with {@code prefix} in front. */
    synchronized void lines(String prefix, String text) {
        String plain = strip(text);
        for (String l : plain.split("\n", -1)) {
            raw(prefix + l);
        }
    }

    synchronized void raw(String line) {
        target.println(line);
        target.flush();
        if (capture != null) {
            capture.append(line).append('\n');
        }
    }

    synchronized void startCapture() {
        capture = new StringBuilder();
    }

    synchronized String endCapture() {
        String s = capture == null ? "" : capture.toString();
        capture = null;
        return s;
    }

    /** A PrintStream whose complete lines (per writing thread) go through {@link #raw}. */
    PrintStream lineStream() {
        OutputStream os = new OutputStream() {
            private final ThreadLocal<ByteArrayOutputStream> buf = ThreadLocal.withInitial(ByteArrayOutputStream::new);

            @Override
            public void write(int b) {
                ByteArrayOutputStream bo = buf.get();
                if (b == '\n') {
                    String s = bo.toString(StandardCharsets.UTF_8);
                    bo.reset();
                    if (s.endsWith("\r")) {
                        s = s.substring(0, s.length() - 1);
                    }
                    raw(strip(s));
                } else {
                    bo.write(b);
                }
            }
        };
        return new PrintStream(os, true, StandardCharsets.UTF_8);
    }
}
