/*
 * Checks that Logger writes to System.out in the form day.month.year time:milliseconds, then the
 * thread name, then an optional WARNING or ERROR tag. ERROR lines also carry "(Version ...)", and
 * debug output is suppressed at level 20. Logger.shutdown runs on both sides of the redirection of
 * System.out.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LoggerTest {

    @Test
    void writesFormattedLinesToTheConsole() {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Logger.shutdown();
        System.setOut(new PrintStream(out, true));
        try {
            Logger.log("plain line");
            Logger.warning("careful");
            Logger.error("broken");
            Logger.debug("not shown at level 20");
        } finally {
            Logger.shutdown();
            System.setOut(console);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        // Each of these patterns needs a newline before the prefix, so the matched lines cannot be
        // the first text written.
        String prefix = "\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d:\\d{3} " + Thread.currentThread().getName() + ": ";
        assertTrue(text.matches("(?s).*\\n" + prefix + "plain line\\R.*"), text);
        assertTrue(text.matches("(?s).*\\n" + prefix + "WARNING: careful\\R.*"), text);
        assertTrue(text.matches("(?s).*\\n" + prefix + "ERROR: broken \\(Version [^)]+\\)\\R.*"), text);
        assertTrue(!text.contains("not shown"), text);
    }
}
