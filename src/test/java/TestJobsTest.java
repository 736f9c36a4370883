/*
 * Exercises TitleMgrApplet's test handling end to end, driving it through the same public methods
 * a page script would call. Each test writes one or more .bin test files into a fresh temporary
 * folder through Fixtures and opens a PageHost on that folder. It then loads a test and checks
 * page order, random pages and sections, the timer, and grading for each question type. The
 * helpers load and answer share the fields host and a, and close tears the host down after every
 * test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests read from .bin files: moving through pages, the timer and grading. */
class TestJobsTest {
    /**
     * Short aliases for WebTestPage question types and flags, used to build the fixture questions
     * below.
     */
    static final int TF = WebTestPage.TRUEFALSE, MC = WebTestPage.MULTCHOICE, FILL = WebTestPage.FILLBLANK,
            MATCH = WebTestPage.MATCHING, DRAG = WebTestPage.DRAGDROP, NUM = WebTestPage.NUMBERENTRY,
            EACH = WebTestPage.QUESTION_GRADE_INDIVIDUALLY;

    /**
     * JUnit gives each test its own empty folder, so .bin files written by one test are never seen
     * by another.
     */
    @TempDir File dir;
    PageHost host;
    TitleMgrApplet a;

    /**
     * Runs after every test. It stops and destroys the applet and disposes its frame, so no
     * windows or timers outlive the test.
     */
    @AfterEach
    void close() {
        // host stays null if load failed before Fixtures.open returned, so the guard avoids a
        // NullPointerException that would hide the real failure.
        if (host != null) host.close();
    }

    /**
     * The order matters: the file must be on disk before the host opens, and the host must exist
     * before loadTest, which reads quiz.bin.
     */
    void load(Fixtures.TestFile t, byte[]... children) throws Exception {
        t.write(new File(dir, "quiz.bin"), children);
        host = Fixtures.open(dir);
        a = host.applet;
        a.loadTest("quiz", "quiz", "p1.html");
    }

    /**
     * Three one-question pages whose right answers are True, b and blue; several tests reuse them
     * as pages or split them into sections.
     */
    static byte[][] threePages() throws Exception {
        return new byte[][] {
            Fixtures.page("p1.html", Fixtures.question(1, TF, "Q1", "True", "True|False")),
            Fixtures.page("p2.html", Fixtures.question(2, MC, "Q2", "b", "a|b|c")),
            Fixtures.page("p3.html", Fixtures.question(3, FILL, "Q3", "blue", "blue"))};
    }

    /**
     * Arguments come in name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
     * on the missing value.
     */
    void answer(String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) a.setVariable(namesAndValues[i], namesAndValues[i + 1], null);
    }

    @Test
    void movesThroughPagesAndCancels() throws Exception {
        load(new Fixtures.TestFile(), threePages());
        // An empty current page gives the first page, and the last page gives null.
        assertEquals("p1.html", a.getNextTestPage("quiz", ""));
        assertEquals("p2.html", a.getNextTestPage("quiz", "p1.html"));
        assertNull(a.getNextTestPage("quiz", "p3.html"));
        assertEquals("p1.html", a.getPrevTestPage("quiz", "p2.html"));
        // Going back from the first page leaves the test and gives prev.html.
        assertEquals("prev.html", a.getPrevTestPage("quiz", "p1.html"));
        // Lookup by page name accepts P2 in another case, but a name with an #top anchor finds
        // nothing.
        assertEquals("p2.html", a.getRandomPage("quiz", "P2"));
        assertNull(a.getRandomPage("quiz", "p2.html#top"));
        assertEquals("3", a.getRandomPageNumber("quiz", "p3.html"));
        // Cancelling answers the failing page fail.html.
        assertEquals("fail.html", a.cancelTest("quiz"));
        // An unknown test name gives null for paging and an empty string for the page number.
        assertNull(a.getNextTestPage("other", ""));
        assertEquals("", a.getRandomPageNumber("other", "p1.html"));
    }

    @Test
    void randomPagesAreDistinctAndRedrawnOnReset() throws Exception {
        Fixtures.TestFile t = new Fixtures.TestFile();
        t.random = 3;
        load(t, threePages());
        Set<String> orders = new HashSet<>();
        // A three-page shuffle has 6 orders; if they are equally likely, all 20 rounds matching
        // has chance (1/6)^19, so the final check is almost never flaky.
        for (int round = 0; round < 20; round++) {
            Set<String> seen = new LinkedHashSet<>();
            for (String p = a.getNextTestPage("quiz", ""); p != null; p = a.getNextTestPage("quiz", p)) {
                assertTrue(seen.add(p), p);
                // The page number is the 1-based position within this round's order, not the
                // page's place in the file.
                assertEquals(String.valueOf(seen.size()), a.getRandomPageNumber("quiz", p));
            }
            assertEquals(new HashSet<>(Arrays.asList("p1.html", "p2.html", "p3.html")), seen);
            orders.add(seen.toString());
            // ResetTest must draw a new order, or orders would hold a single entry.
            a.ResetTest("quiz");
        }
        assertTrue(orders.size() > 1, orders.toString());
    }

    @Test
    void randomSectionPicksItsCountAndNumbersItsPages() throws Exception {
        byte[][] p = threePages();
        // Section 1 has a count of 1 over two pages, so only one of p1 or p2 is shown. Section 2
        // has a count of 0 and still shows p3.
        load(new Fixtures.TestFile(), Fixtures.section(1, 1, p[0], p[1]), Fixtures.section(2, 0, p[2]));
        String first = a.getNextTestPage("quiz", "");
        assertTrue(first.equals("p1.html") || first.equals("p2.html"), first);
        assertEquals("p3.html", a.getNextTestPage("quiz", first));
        assertNull(a.getNextTestPage("quiz", "p3.html"));
        // Numbering restarts in each section, so p3 and the page drawn from section 1 are both
        // page 1.
        assertEquals("1", a.getRandomSectPageNumber("quiz", 2, "p3.html"));
        assertEquals("1", a.getRandomSectPageNumber("quiz", 1, first));
    }

    @Test
    void missingOrUnreachableTestFilesLeaveTheTestUnloadedAndShortRecordsLoad() throws Exception {
        // Built from a raw record and field list rather than Fixtures.question, so a record with
        // fewer fields still loads and grades.
        new Fixtures.TestFile().write(new File(dir, "quiz.bin"), Fixtures.page("p1.html",
                Fixtures.record(WebTestPage.QUESTION_TYPE, Fixtures.fields(1, TF, 0, "q1", "Q1", "Text", "True"))));
        host = Fixtures.open(dir);
        a = host.applet;
        // No nosuch.bin exists, so the test stays unloaded: paging gives null and the score is
        // "0".
        a.loadTest("nosuch", "nosuch", "q1.html");
        assertNull(a.getNextTestPage("nosuch", ""));
        assertEquals("0", a.GetTestScore("nosuch"));
        a.loadTest("quiz", "quiz", "p1.html");
        answer("Q1", "true");
        assertEquals("100", a.GetTestScore("quiz"));
        host.close();
        int closedPort;
        // Binding port 0 gets a free port, and the socket closes at once, so nothing listens there
        // and loading over that URL fails.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        host = Fixtures.open("http://127.0.0.1:" + closedPort + "/", dir);
        a = host.applet;
        a.loadTest("quiz", "quiz", "p1.html");
        assertNull(a.getNextTestPage("quiz", ""));
    }

    @Test
    void timerCountsOnlyWhileRunningUntilReset() throws Exception {
        Fixtures.TestFile t = new Fixtures.TestFile();
        t.minutes = 2;
        load(t, threePages());
        // With minutes set to 2 the untouched timer reads 0:02 00.
        assertEquals("0:02 00", a.getRemainingTime("quiz", true, false, false, false));
        a.startTestTimer("quiz");
        // After about 1.1 s of running, the remaining time reads 0:01 5x.
        Thread.sleep(1100);
        a.stopTestTimer("quiz");
        String left = a.getRemainingTime("quiz", true, false, false, false);
        assertTrue(left.startsWith("0:01 5"), left);
        // The timer is stopped, so a further second must leave the reading unchanged.
        Thread.sleep(1100);
        assertEquals(left, a.getRemainingTime("quiz", true, false, false, false));
        a.ResetTest("quiz");
        assertEquals("0:02 00", a.getRemainingTime("quiz", true, false, false, false));
        assertNull(a.getRemainingTime("other", true, false, false, false));
    }

    @Test
    void gradesEveryQuestionType() throws Exception {
        Fixtures.TestFile t = new Fixtures.TestFile();
        t.passing = 70;
        load(t,
            Fixtures.page("p1.html", Fixtures.question(1, TF, "Q1", "True", "True|False")),
            Fixtures.page("p2.html", Fixtures.question(2, MC, "Q2", "b", "a|b|c")),
            Fixtures.page("p3.html", Fixtures.question(3, FILL, "Q3", "blue", "blue")),
            Fixtures.page("p4.html", Fixtures.question(4, MATCH, "Q4", "1-2,2-1", "1|2")),
            Fixtures.page("p5.html", Fixtures.question(5, DRAG, "Q5", "1-a,2-b", "1|2")),
            Fixtures.page("p6.html", Fixtures.question(6, NUM, 0, "Q6", "42", "", 1, "and", "1")),
            Fixtures.page("p7.html", Fixtures.question(7, WebTestPage.HOTSPOT, "Q7", "x", "x|y")),
            Fixtures.page("p8.html", Fixtures.question(8, WebTestPage.MULTIRESPONSE, "Q8", "a,b", "a|b|c")),
            Fixtures.page("p9.html", Fixtures.question(9, WebTestPage.ORDINAL, "Q9", "c,b,a", "a|b|c")),
            Fixtures.page("p10.html", Fixtures.question(10, WebTestPage.LIKERT,
                    WebTestPage.QUESTION_SURVEY_QUESTION, "Q10", "", "1|2|3", 1, "", "")));
        // Each answer is right despite case or extra text: TRUE, "The Blue one" containing blue,
        // pairs in another order, and ordinal letters in upper case. Q10 is a Likert survey
        // question.
        answer("Q1", "TRUE", "Q2", "b", "Q3", "The Blue one", "Q4", "2-1,1-2", "Q5", "1-a,2-b", "Q6", "42",
                "Q7", "x", "Q8", "a,b", "Q9", "C,B,A", "Q10", "3");
        assertEquals("100", a.GetTestScore("quiz"));
        assertTrue(a.GetIfTestPassed("quiz"));
        answer("Q2", "B", "Q6", "41");
        // B still counts while 41 is wrong, so 7 of 9 scored questions are right. The survey is
        // left out, and 77.8 rounds to 78, which passes at 70.
        assertEquals("78", a.GetTestScore("quiz"));
        assertEquals("pass.html", a.arrTests[0].strTestResult);
        answer("Q4", "1-1,2-2");
        // Q4 also wrong leaves 6 of 9, and 66.7 rounds to 67, below 70, so the result flips to
        // fail.html.
        assertEquals("67", a.GetTestScore("quiz"));
        assertFalse(a.GetIfTestPassed("quiz"));
        assertEquals("fail.html", a.arrTests[0].strTestResult);
        assertEquals("1", a.GetQuestionScore("quiz", "Q1"));
        assertEquals("0", a.GetQuestionScore("quiz", "Q2"));
        // Each question number ends with a semicolon, the last one too.
        assertEquals("1;2;3;4;5;6;7;8;9;10;", a.GetQuestionList("quiz"));
    }

    @Test
    void sectionScoresAndQuestionScoreCodes() throws Exception {
        byte[][] p = threePages();
        load(new Fixtures.TestFile(), Fixtures.section(1, 0, p[0], p[1]), Fixtures.section(2, 0, p[2]));
        // Q2 is wrong and Q9 is not in the test.
        answer("Q1", "True", "Q2", "a", "Q3", "blue", "Q9", "");
        // Section 1 gets 1 of 2 right (50), section 2 gets 1 of 1 (100), and the whole test gets 2
        // of 3 (67).
        assertEquals("50", a.GetTestSectionScore("quiz", 1));
        assertEquals("100", a.GetTestSectionScore("quiz", 2));
        // Section 3 does not exist, yet it reports 100.
        assertEquals("100", a.GetTestSectionScore("quiz", 3));
        assertEquals("67", a.GetTestScore("quiz"));
        // The codes differ: -2 for a name set but not in the test, -3 for one never set, and -1
        // for an unknown test.
        assertEquals("-2", a.GetQuestionScore("quiz", "Q9"));
        assertEquals("-3", a.GetQuestionScore("quiz", "Q8"));
        assertEquals("-1", a.GetQuestionScore("other", "Q1"));
        assertEquals("0", a.GetTestScore("other"));
    }

    @Test
    void fillBlankMatchesCaseAndAnyAnswerRules() throws Exception {
        load(new Fixtures.TestFile(),
            Fixtures.page("p1.html", Fixtures.question(1, FILL, 0, "All", "red|blue", "red|blue", 1, "", "")),
            Fixtures.page("p2.html", Fixtures.question(2, FILL, WebTestPage.QUESTION_ANY_ANSWER, "Any",
                    "red|blue", "red|blue", 1, "", "")),
            Fixtures.page("p3.html", Fixtures.question(3, FILL, WebTestPage.QUESTION_CASESENSITIVE, "Case",
                    "Red", "Red", 1, "", "")));
        // All needs both words in any case, Any takes one of them, and Case needs the exact case.
        answer("All", "Red and BLUE", "Any", "Blue", "Case", "Red");
        assertEquals("100", a.GetTestScore("quiz"));
        // Each of these misses its rule. Any answered with both words also scores 0.
        answer("All", "red", "Any", "red and blue", "Case", "red");
        assertEquals("0", a.GetTestScore("quiz"));
    }

    @Test
    void individuallyGradedQuestionsScoreEachEntry() throws Exception {
        load(new Fixtures.TestFile(),
            Fixtures.page("p1.html", Fixtures.question(1, MC, EACH, "Choices", "a,c", "a|b|c", 1, "", "")),
            Fixtures.page("p2.html", Fixtures.question(2, MATCH, EACH, "Pairs", "1-2,2-1", "1|2", 1, "", "")),
            Fixtures.page("p3.html", Fixtures.question(3, DRAG, 0, "Drops", "1-a|1-b,2-c", "1|2", 1, "", "")));
        answer("Choices", "a", "Pairs", "1-2,2-2", "Drops", "2-c,1-b");
        // a right, b rightly left out, c missed; pair 1 right, pair 2 wrong; drop takes an alternative
        assertEquals("67", a.GetTestScore("quiz"));
        // Individually graded entries count one each: 3 choices, 2 pairs and 1 drop make 6, and 4
        // of them right gives 67.
        assertEquals("2", a.GetQuestionScore("quiz", "Choices"));
        assertEquals("1", a.GetQuestionScore("quiz", "Pairs"));
        // Individually graded questions are listed per entry as question-entry, while Drops is
        // listed once as 3.
        assertEquals("1-1;1-2;1-3;2-1;2-2;3;", a.GetQuestionList("quiz"));
        answer("Drops", "1-c,2-c");
        assertEquals("0", a.GetQuestionScore("quiz", "Drops"));
        // 11-a and 1-bb only contain 1-a and 1-b, and the expected 0 shows they are not taken as
        // matches.
        answer("Drops", "11-a,1-bb,2-c");
        assertEquals("0", a.GetQuestionScore("quiz", "Drops"));
        // The choice list a||c has an empty middle entry, and the expected score for answering a
        // is 3.
        new Fixtures.TestFile().write(new File(dir, "gap.bin"), Fixtures.page("p1.html",
                Fixtures.question(1, MC, EACH, "Gap", "a", "a||c", 1, "", "")));
        a.loadTest("gap", "gap", "p1.html");
        answer("Gap", "a");
        assertEquals("3", a.GetQuestionScore("gap", "Gap"));
    }

    @Test
    void numberEntryRelationships() throws Exception {
        load(new Fixtures.TestFile(),
            Fixtures.page("p1.html", Fixtures.question(1, NUM, 0, "Between", "5and10", "", 1, "and", "2")),
            Fixtures.page("p2.html", Fixtures.question(2, NUM, 0, "Both", "0and3", "", 1, "and", "5|8")),
            Fixtures.page("p3.html", Fixtures.question(3, NUM, WebTestPage.QUESTION_ANY_ANSWER, "Either",
                    "100or5", "", 1, "or", "4|1")));
        // 10 is right for 5and10, so the upper bound is included; 4 is right for Both and 200 for
        // Either.
        answer("Between", "10", "Both", "4", "Either", "200");
        assertEquals("100", a.GetTestScore("quiz"));
        answer("Between", "11", "Both", "3", "Either", "50");
        assertEquals("0", a.GetTestScore("quiz"));
        answer("Either", "5");
        // 5, one end of 100or5, scores 1 on its own.
        assertEquals("1", a.GetQuestionScore("quiz", "Either"));
    }

    @Test
    void weightsSurveysAndUnscoreablePages() throws Exception {
        Fixtures.TestFile t = new Fixtures.TestFile();
        t.passing = 90;
        load(t,
            Fixtures.page("p1.html", Fixtures.question(1, TF, 0, "Heavy", "True", "True|False", 3, "", "")),
            Fixtures.page("p2.html", Fixtures.question(2, MC, "Light", "b", "a|b")),
            Fixtures.page("p3.html", Fixtures.question(3, MC, WebTestPage.QUESTION_SURVEY_QUESTION, "Opinion",
                    "a", "a|b", 1, "", "")));
        // Heavy has weight 3 and Light weight 1, and the survey Opinion is not scored.
        answer("Heavy", "True", "Light", "a", "Opinion", "b");
        // That gives 3 of 4 weighted points, or 75, short of the 90 needed.
        assertEquals("75", a.GetTestScore("quiz"));
        assertFalse(a.GetIfTestPassed("quiz"));
        // The same TestFile is reused, so essay.bin keeps the passing mark of 90.
        t.write(new File(dir, "essay.bin"), Fixtures.page("p1.html",
                Fixtures.question(1, WebTestPage.ESSAY, "Essay", "", "")), Fixtures.page("p2.html",
                Fixtures.question(2, MC, "Light", "b", "a|b")));
        a.loadTest("essay", "essay", "p1.html");
        // A test led by an essay reports -1 and counts as passed even with passing set to 90.
        assertEquals("-1", a.GetTestScore("essay"));
        assertTrue(a.GetIfTestPassed("essay"));
    }
}
