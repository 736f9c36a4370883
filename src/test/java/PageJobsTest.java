/*
 * Opens the applet page through PageHost in a fresh temporary directory for each test and checks
 * the page's local jobs. These are painting at start-up, the bounded list of variables with
 * case-insensitive names, loading a strings file, showing modal boxes from another thread, and the
 * URLDecoder helpers. Each test stores its host so the after-each hook can close it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The page's own jobs: start-up, variables, strings, boxes and text helpers. */
class PageJobsTest {
    @TempDir File dir;
    PageHost host;

    @AfterEach
    void close() {
        if (host != null) host.close();
    }

    @Test
    void startUpPaintsItsBox() throws Exception {
        host = Fixtures.open(dir, "debug=15", "content=frames.html", "redirURL=/lms/aicc", "threads=no");
        BufferedImage img = new BufferedImage(430, 270, BufferedImage.TYPE_INT_RGB);
        host.applet.paint(img.getGraphics());
        assertEquals(0x000000, img.getRGB(0, 0) & 0xffffff);
        assertEquals(0xffffff, img.getRGB(200, 100) & 0xffffff);
    }

    @Test
    void variablesKeepValuesAndPersistFlag() throws Exception {
        // With a limit of two variables the third setVariable is not stored, so findVariable
        // returns -1 for it.
        host = Fixtures.open(dir, "maxNumberVars=2");
        TitleMgrApplet a = host.applet;
        assertEquals("first", a.getVariable("Name", "first", null));
        // Lookups ignore case, so NAME finds Name and returns its stored value rather than the new
        // default.
        assertEquals("first", a.getVariable("NAME", "other", null));
        a.setVariable("name", "Ann", null);
        a.setVariable("Kept", "1", "365");
        a.setVariable("Third", "x", null);
        assertEquals(2, a.getNumVariables());
        assertEquals(1, a.findVariable("kept"));
        assertEquals(-1, a.findVariable("Third"));
        assertEquals("Ann", a.getVariableValueAt(0));
        assertEquals("Kept", a.getVariableNameAt(1));
        // The flag follows the third argument of setVariable: null leaves it false, and an expiry
        // such as "365" sets it.
        assertFalse(a.arrVariables[0].bFlag);
        assertTrue(a.arrVariables[1].bFlag);
    }

    @Test
    void stringsFileReplacesBuiltInTexts() throws Exception {
        Files.write(new File(dir, "de.txt").toPath(), "NA=Keine Antwort\nQ=Frage \u00fc\n".getBytes("UTF-8"));
        host = Fixtures.open(dir, "strings=de.txt");
        assertEquals("Keine Antwort", host.applet.GetPublishString("NA"));
        assertEquals("Frage \u00fc", host.applet.GetPublishString("Q"));
        // TR is missing from the file, so the built-in English text shows; a key known nowhere
        // comes back unchanged.
        assertEquals("Test Results", host.applet.GetPublishString("TR"));
        assertEquals("NOKEY", host.applet.GetPublishString("NOKEY"));
    }

    @Test
    void boxesShowTheirMessageUntilClosed() throws Exception {
        host = Fixtures.open(dir);
        // showMB blocks until its modal box is closed, so it runs on another thread while closeBox
        // closes it. A null title gives the applet's own title.
        CompletableFuture<Void> shown = CompletableFuture.runAsync(() -> host.applet.showMB("Hello", null));
        assertEquals("Title Manager Applet\nHello\n", Fixtures.closeBox());
        shown.get(5, TimeUnit.SECONDS);
        shown = CompletableFuture.runAsync(() -> host.applet.showMLMB("one\r\ntwo", "Notes"));
        assertEquals("Notes\none\ntwo\n", Fixtures.closeBox());
        shown.get(5, TimeUnit.SECONDS);
    }

    @Test
    void textHelpers() {
        // Both %uXXXX and %XX escapes are decoded, and a lone % at the end is kept.
        assertEquals("AB c%", URLDecoder.unescape("%u0041%42%20c%"));
        assertEquals("abab%zz", URLDecoder.unescape("ab%zz"));
        assertNull(URLDecoder.unescape(null));
        // decode turns + into a space and reads %-escapes as UTF-8 bytes, so %C3%A9 becomes one
        // accented character.
        assertEquals("a bAc", URLDecoder.decode("a+b%41c"));
        assertEquals("caf\u00e9 ok", URLDecoder.decode("caf%C3%A9+ok"));
        assertEquals("a<br/>&quot;b&quot;", URLDecoder.convJS("a\n\"b\""));
    }
}
