import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** Test helpers: a page under PageHost, .bin test files, and the applet's modal boxes. */
class Fixtures {
    /** Opens page.html of dir under PageHost, with the three required params and the given ones. */
    static PageHost open(File dir, String... params) throws IOException {
        return open(dir.toURI().toString(), dir, params);
    }

    /** The same, with the page served at base, which serves dir. */
    static PageHost open(String base, File dir, String... params) throws IOException {
        // The page file must exist under dir; its content stays empty.
        Files.write(new File(dir, "page.html").toPath(), "<html></html>".getBytes());
        // The three size params come first; the tests rely on a later one of the same name taking
        // effect, as maxNumberVars=2 shows.
        String[] all = new String[params.length + 3];
        all[0] = "maxNumberVars=20";
        all[1] = "maxNumberFormElements=10";
        all[2] = "maxNumberTests=3";
        System.arraycopy(params, 0, all, 3, params.length);
        return new PageHost(base + "page.html", all);
    }

    /** Waits for a shown box, closes it and returns its title and texts, one a line. */
    static String closeBox() throws InterruptedException {
        // Up to 200 tries 50 ms apart, about 10 seconds, before failing.
        for (int i = 0; i < 200; i++) {
            String text = closeShownBox();
            if (text != null) return text;
            Thread.sleep(50);
        }
        throw new AssertionError("no box shown");
    }

    /** The same for a box shown now; null if there is none. */
    static String closeShownBox() {
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing()) {
                try {
                    Thread.sleep(200); // closed before its modal loop starts, a box would block for good
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // Carriage returns are dropped, so expected texts use \n alone.
                String text = ((Dialog) w).getTitle() + "\n" + texts(w).replace("\r", "");
                w.dispose();
                return text;
            }
        }
        return null;
    }

    static String texts(Container c) {
        StringBuilder b = new StringBuilder();
        for (Component x : c.getComponents()) {
            // Only labels and text areas count; buttons add nothing, so the OK caption never
            // appears.
            if (x instanceof Label) b.append(((Label) x).getText()).append('\n');
            else if (x instanceof TextArea) b.append(((TextArea) x).getText()).append('\n');
            else if (x instanceof Container) b.append(texts((Container) x));
        }
        return b.toString();
    }

    /** The header of a .bin test file; the fields keep the order that WebTest.loadTestFile reads. */
    static class TestFile {
        /**
         * Passing 50 with autoGrade on: one right answer of two scores exactly the passing mark.
         */
        String name = "Quiz", submit = "", subject = "", fail = "fail.html", pass = "pass.html", prev = "prev.html";
        int action, autoGrade = 1, showResults, xml, scoreOnly, minutes, random, passing = 50, flags;

        void write(File file, byte[]... children) throws IOException {
            // Order must match the reader; the zero and empty strings fill slots these tests leave
            // alone, and the last field counts the child records.
            byte[] body = fields(name, "", submit, subject, action, autoGrade, showResults, xml, scoreOnly,
                    minutes, random, passing, 0, flags, fail, pass, prev, "", children.length);
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
            // A fixed first int, then the length of all that follows the two ints.
            out.writeInt(0x54455354);
            out.writeInt(body.length + Arrays.stream(children).mapToInt(c -> c.length).sum());
            out.write(body);
            for (byte[] c : children) out.write(c);
            out.close();
        }
    }

    /** A question record; its page name is "q" and its id. */
    static byte[] question(int id, int type, int flags, String var, String correct, String choices, int weight,
                           String separator, String relationship) throws IOException {
        // After the weight come separator, relationship, then an empty trailing string.
        return record(WebTestPage.QUESTION_TYPE, fields(id, type, flags, "q" + id, var, "Text of " + var,
                correct, choices, weight, separator, relationship, ""));
    }

    static byte[] question(int id, int type, String var, String correct, String choices) throws IOException {
        return question(id, type, 0, var, correct, choices, 1, "", "");
    }

    static byte[] page(String name, byte[]... children) throws IOException {
        return record(WebTestPage.PAGE_TYPE, fields(name, children.length), children);
    }

    static byte[] section(int id, int random, byte[]... children) throws IOException {
        return record(WebTestPage.TESTSECTION_TYPE, fields(id, random, 0, children.length), children);
    }

    /** A record: its type, the length of its own fields, the fields, then its children. */
    static byte[] record(int type, byte[] fields, byte[]... children) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(type);
        // The length covers only this record's fields; its children follow outside it.
        out.writeInt(fields.length);
        out.write(fields);
        for (byte[] c : children) out.write(c);
        return bytes.toByteArray();
    }

    /** Integers as 4 bytes; strings as their length in bytes and their UTF-16 characters. */
    static byte[] fields(Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object v : values) {
            if (v instanceof Integer) out.writeInt((Integer) v);
            else {
                // Length in bytes, two per char, e.g. "Quiz" is written as 8 and then 8 bytes.
                out.writeInt(2 * ((String) v).length());
                out.writeChars((String) v);
            }
        }
        return bytes.toByteArray();
    }
}
