// Part of the stand-in launcher: lets the console see what was printed while one verb ran.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class Tee {
    private static volatile ByteArrayOutputStream current;

    private Tee() {}

    static void push(ByteArrayOutputStream seen) { current = seen; }

    static void pop() { current = null; }

    /** Prints a line, and keeps a copy for the verb running now. */
    static void line(java.io.PrintStream out, String s) {
        out.println(s);
        ByteArrayOutputStream seen = current;
        if (seen != null) {
            synchronized (seen) {
                seen.writeBytes((s + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
