/*
 * Checks ExpectSession's waiting and its recording of traffic. The two wait tests call
 * checkTimeout in a loop until it throws ExceptionUtil and compare the code: once after the
 * timeout given through setTimeout, once after another thread calls interruptWait. The recording
 * test writes a script through openRecordFile, recordData and recordOutputWithText, closes it, and
 * runs it under tclsh with a helper script whose printed hex lines must match the recorded bytes.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExpectSessionTest {

    static ExceptionUtil waitUntilError(ExpectSession session) {
        // Spins without sleeping until checkTimeout throws, so the caller's clock measures the
        // time to the error.
        return assertThrows(ExceptionUtil.class, () -> { while (true) session.checkTimeout(); });
    }

    @Test
    void waitEndsInTimeoutAfterTheTimeout() {
        ExpectSession session = new ExpectSession(null);
        session.getOption(new OptionRequest("TimeoutInMilliseconds", "true"));
        session.setTimeout(300);
        session.resetState();
        long start = System.currentTimeMillis();
        assertEquals(201, waitUntilError(session).getCode());
        long took = System.currentTimeMillis() - start;
        // Allows 10 ms early for clock granularity and up to 1.5 seconds late.
        assertTrue(took >= 290 && took < 1500, "took " + took);
    }

    @Test
    void interruptWaitEndsAWaitWithoutDeadline() {
        ExpectSession session = new ExpectSession(null);
        session.resetState();
        new Thread(() -> {
            try { Thread.sleep(200); } catch (InterruptedException e) { }
            session.interruptWait();
        }).start();
        assertEquals(301, waitUntilError(session).getCode());
        session.resetState();
        session.pause();
    }

    @Test
    void recordedTrafficReadsBackInTclsh(@TempDir Path dir) throws Exception {
        // Every byte value from 0 to 255, each of which must come back unchanged through the
        // script.
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) all[i] = (byte) i;
        // Holds the Tcl-special characters $, brackets, braces, quote and backslash plus CR and
        // LF.
        byte[] login = "login: $x [y] {z} \"q\" \\\r\n".getBytes(StandardCharsets.US_ASCII);
        File script = dir.resolve("rec.exp").toFile();
        ExpectSession session = new ExpectSession(null);
        session.setRecordFileName(script.getPath());
        session.openRecordFile();
        session.recordData(ExpectSession.MODE_CLIENT, login);
        session.recordData(ExpectSession.MODE_INFO, all);
        session.recordData(ExpectSession.MODE_SERVER, all);
        session.recordOutputWithText(ExpectSession.MODE_CLIENT, all, 250, 3, "t\u00e9");
        session.closeRecordFile();

        Process tcl = new ProcessBuilder("tclsh", new File("src/test/resources/expect-standin.tcl").getPath(),
                script.getPath()).redirectErrorStream(true).start();
        String out = new String(tcl.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        assertEquals(0, tcl.waitFor(), out);
        HexFormat hex = HexFormat.of();
        // Client data reads back as an expect line and server data as send -nonewline, while
        // MODE_INFO adds no line; the last line is bytes 250 to 252 of the table followed by the
        // text as one byte per character.
        assertEquals("expect -exact " + hex.formatHex(login) + "\n"
                + "send -nonewline " + hex.formatHex(all) + "\n"
                + "expect -exact fafbfc74e9\n", out);
    }
}
