/*
 * Checks the jobs that send results out of the applet, against local servers. An LmsServer on a
 * free port also serves the page and the .bin files from the temporary directory, and a GreenMail
 * SMTP server listens on loopback port 25. One test also uses a small HttpServer. Requests are
 * checked through standard output, which start redirects into a buffer that printedLine searches.
 * Calls that may show modal boxes run on another thread while closingBoxes closes each box and
 * collects its text.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.xml.parsers.DocumentBuilderFactory;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/** Jobs that send what the applet computed: to LmsServer, to another HTTP server, or by mail. */
class ReportingJobsTest {
    /**
     * Bound to port 25 on the loopback address because TextMessage always connects to port 25 of
     * its host.
     */
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(25, "127.0.0.1", "smtp"));

    @TempDir File dir;
    LmsServer lms;
    String base;
    PageHost host;
    TitleMgrApplet a;
    /**
     * Collects everything printed during a test; autoflush makes each println visible to
     * printedLine at once.
     */
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The real standard output, restored after each test.
     */
    PrintStream console = System.out;
    /**
     * Text of the boxes closed during the last process call, the title and each line followed by a
     * newline.
     */
    String boxes;

    @BeforeEach
    void start() throws Exception {
        // Port 0 picks a free port; the server is given the student id S1001 and a name, which the
        // AICC tests read back.
        lms = new LmsServer(0, dir, "S1001", "Ann Smith");
        base = "http://127.0.0.1:" + lms.getPort() + "/";
        // Redirected before any page opens, so every request a page sends lands in the buffer.
        System.setOut(new PrintStream(printed, true));
    }

    @AfterEach
    void stop() throws Exception {
        // Closing the page can still send requests and show boxes, so it runs on another thread
        // with its boxes closed, and the LMS is stopped only afterwards.
        if (host != null) closingBoxes(CompletableFuture.runAsync(host::close));
        lms.stop();
        System.setOut(console);
    }

    void open(String... params) throws Exception {
        // Reopening first closes the old host, which lets later tests read back what the first
        // page stored.
        if (host != null) host.close();
        host = Fixtures.open(base, dir, params);
        a = host.applet;
    }

    /** The last line printed that starts with start and holds every one of parts. */
    String printedLine(String start, String... parts) {
        String found = null;
        // Keeps the last matching line, so a request sent several times is checked in its latest
        // form.
        for (String line : printed.toString().split("\n")) {
            boolean all = line.startsWith(start);
            for (String p : parts) all &= line.contains(p);
            if (all) found = line;
        }
        // On failure the message carries the whole printout.
        assertNotNull(found, start + " " + String.join(" ", parts) + " in:\n" + printed);
        return found;
    }

    void quiz(Fixtures.TestFile t, String name) throws Exception {
        // Writes a two-page test: Q1 is true/false with the answer True, and Q2 is multiple choice
        // with the answer b out of a, b and c.
        t.write(new File(dir, name + ".bin"),
            Fixtures.page("p1.html", Fixtures.question(1, WebTestPage.TRUEFALSE, "Q1", "True", "True|False")),
            Fixtures.page("p2.html", Fixtures.question(2, WebTestPage.MULTCHOICE, "Q2", "b", "a|b|c")));
    }

    /** Loads the test, answers Q1 right and Q2 wrong, and processes it; boxes gets the boxes it closed. */
    String process(String test) throws Exception {
        a.loadTest(test, test, "p1.html");
        // Q1 is answered right, since the lower-case "true" is still graded correct, and Q2 is
        // answered wrong, which gives the score of 50 that the tests expect.
        a.setVariable("Q1", "true", null);
        a.setVariable("Q2", "a", null);
        // processTest can block on modal boxes, so it runs on another thread while this thread
        // closes them.
        CompletableFuture<String> page = CompletableFuture.supplyAsync(() -> a.processTest(test));
        boxes = closingBoxes(page);
        return page.get();
    }

    /** Waits for the call, closing each box it shows; returns the texts of the boxes. */
    static String closingBoxes(CompletableFuture<?> call) throws InterruptedException {
        String closed = "";
        // Polls every 20 ms. A shown modal box keeps the call from finishing, so every box is
        // closed before the loop can end.
        while (!call.isDone()) {
            String box = Fixtures.closeShownBox();
            if (box != null) closed += box;
            Thread.sleep(20);
        }
        return closed;
    }

    String body(int i) {
        // getBody returns the raw body, with CRLF line ends, which the assertions match.
        return GreenMailUtil.getBody(mail.getReceivedMessages()[i]);
    }

    @Test
    void submitsVariablesByPostAndByMail() throws Exception {
        open();
        // VarName is submitted as Name, as the printout and the mail below both show.
        a.setVariable("VarName", "Ann", null);
        // Only 95 is submitted for this value; the part up to and including the # is not sent.
        a.setVariable("Mark", "~~f=1~~x#95", null);
        // A null result means success. For a web address the second argument goes unused; the
        // mailto call below uses it as the subject.
        assertNull(a.submitVariables("results.asp", "unused"));
        printedLine("POST /results.asp", " Name=Ann", " Mark=95");
        // A mailto: address sends the same fields by mail, one name=value per CRLF-separated line.
        assertNull(a.submitVariables("mailto:teacher@example.org", "Variables"));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("Variables", m.getSubject());
        assertEquals("teacher@example.org", m.getAllRecipients()[0].toString());
        assertEquals("Name=Ann\r\nMark=95", body(0).trim());
    }

    @Test
    void submitsFormsByGetAndPostAndMailsThem() throws Exception {
        open();
        a.setVariable("VarName", "Ann", null);
        a.addFormElement("email", "ann@example.org");
        // With both flags true the form goes by GET and carries the variables too, and
        // getSubmitFormResponse then returns the reply's status line.
        assertNull(a.submitForm("form.asp", true, true));
        printedLine("GET /form.asp", " email=ann@example.org", " Name=Ann");
        assertEquals("200 OK", a.getSubmitFormResponse());
        a.addFormElement("comment", "good & fast");
        // A full URL reaches the same server as the relative one. With both flags false the POST
        // holds only the new element, leaving out the element already submitted and the variables.
        assertNull(a.submitForm(base + "form.asp", false, false));
        String post = printedLine("POST /form.asp", " comment=good & fast");
        assertFalse(post.contains("email") || post.contains("Name="), post);
        a.addFormElement("comment", "again");
        assertNull(a.emailForm("teacher@example.org", "Form", true, false));
        // Only the element added since the last submit and the variable are mailed, as name=value
        // lines.
        assertEquals("comment=again\r\nName=Ann", body(0).trim());
        a.addFormElement("comment", "xml");
        // With the flags the other way round the body is XML and leaves the variables out.
        assertNull(a.emailForm("teacher@example.org", "Form", false, true));
        assertTrue(body(1).contains("<lectoravariables>\r\n\t<variable>\r\n\t\t<variablename>comment</variablename>"
                + "\r\n\t\t<variablevalue>xml</variablevalue>") && !body(1).contains("Ann"), body(1));
    }

    @Test
    void showsResultsInABox() throws Exception {
        Fixtures.TestFile t = new Fixtures.TestFile();
        // STATIC_TEST_RESULTS makes processTest show a box with the score, the outcome and each
        // question's answer before returning the page.
        t.showResults = WebTest.STATIC_TEST_RESULTS;
        quiz(t, "quiz");
        open();
        // A score of 50 meets the passing grade of 50 set in TestFile, so the pass page is
        // returned.
        assertEquals("pass.html", process("quiz"));
        assertTrue(boxes.startsWith("Quiz\nQuiz\n\nScore: 50%\nPassed\n\nQuestion 1\nText of Q1\n"
                + "Your answer (correct): true\n\nQuestion 2\nText of Q2\nYour answer: a\nCorrect answer: b\n"), boxes);
    }

    @Test
    void mailsResultsWithTheStudentAsTextAndXml() throws Exception {
        Fixtures.TestFile t = mailed("teacher@example.org");
        t.flags = WebTest.TEST_FLAG_INCLUDE_VARIABLES;
        quiz(t, "quiz");
        // The same header object is reused, so the second file keeps the mail target but switches
        // to XML and the success prompt instead of including variables.
        t.xml = 1;
        t.flags = WebTest.TEST_PROMPTSUCCESS;
        quiz(t, "quizxml");
        open();
        a.setUserInfo("Ann Smith", "ann@example.org");
        a.setVariable("VarName", "Ann", null);
        assertEquals("pass.html", process("quiz"));
        assertEquals("Test Results", mail.getReceivedMessages()[0].getSubject());
        assertEquals("ann@example.org", mail.getReceivedMessages()[0].getFrom()[0].toString());
        assertTrue(body(0).contains("Student: Ann Smith\r\n\r\nScore: 50%"), body(0));
        // TEST_FLAG_INCLUDE_VARIABLES appends every variable to the report, the answer variables
        // Q1 and Q2 included.
        assertTrue(body(0).contains("Name=Ann\r\nQ1=true\r\nQ2=a"), body(0));
        assertEquals("pass.html", process("quizxml"));
        // TEST_PROMPTSUCCESS shows the submitted message in a box titled with the test's name.
        assertEquals("Quiz\nYour test results have been submitted.\n", boxes);
        assertTrue(body(1).contains("<studentname>Ann Smith</studentname>\r\n\t<studentemail>ann@example.org"
                + "</studentemail>"), body(1));
        // An empty passed element marks the pass in the XML report.
        assertTrue(body(1).contains("<score>50</score>\r\n\t<passinggrade>50</passinggrade>\r\n\t<passed />"), body(1));
    }

    /** Results mailed to that address; the tests' mail server wants a sender, the student's address. */
    Fixtures.TestFile mailed(String to) {
        Fixtures.TestFile t = new Fixtures.TestFile();
        t.action = WebTest.TEST_RESULTS_EMAIL;
        t.submit = to;
        return t;
    }

    @Test
    void xmlResultsParseAndCountNumberEntryEachPairAndEachSectionAlone() throws Exception {
        Fixtures.TestFile t = mailed("teacher@example.org");
        t.xml = 1;
        t.write(new File(dir, "quiz.bin"),
            Fixtures.page("p1.html", Fixtures.question(1, WebTestPage.TRUEFALSE, "Q1", "True", "True|False")),
            Fixtures.page("p2.html", Fixtures.question(2, WebTestPage.MULTCHOICE, "Q2", "b", "a|b|c")),
            Fixtures.section(1, 0,
                Fixtures.page("p3.html", Fixtures.question(3, WebTestPage.NUMBERENTRY, 0, "Q3", "42", "", 1, "and", "1")),
                Fixtures.page("p4.html", Fixtures.question(4, WebTestPage.MATCHING,
                        WebTestPage.QUESTION_GRADE_INDIVIDUALLY, "Q4", "1-2,2-1", "1|2", 1, "", ""))));
        open();
        a.setUserInfo("Ann Smith", "ann@example.org");
        a.setVariable("Q3", "42", null);
        a.setVariable("Q4", "2-1,1-2", null);
        assertEquals("pass.html", process("quiz"));
        // Q4 is graded individually, so each of its two pairs counts as a point, and the pairs
        // match in either order. That makes 5 points: Q1, Q3 and both pairs are right and Q2 is
        // wrong, giving 4 of 5, which is 80.
        assertEquals("80", a.GetTestScore("quiz"));
        // Parsing throws unless the mailed body is well-formed XML.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body(0))));
        assertTrue(body(0).contains("<score>80</score>"), body(0));
        assertTrue(body(0).contains("\t\t<id>1</id>\r\n\t\t<truefalsescore>0/0</truefalsescore>\r\n"
                + "\t\t<multiplechoicescore>3/3</multiplechoicescore>"), body(0));
        // The section counts Q3 and both Q4 pairs under multiplechoicescore, 3 of 3. The whole
        // test adds the wrong Q2 for 3 of 4, while true/false is scored separately.
        assertTrue(body(0).contains("\t<multiplechoicescore>3/4</multiplechoicescore>"), body(0));
    }

    @Test
    void nullMarkerIsSentEmptyWithTheResults() throws Exception {
        Fixtures.TestFile t = mailed("teacher@example.org");
        t.flags = WebTest.TEST_FLAG_INCLUDE_VARIABLES;
        quiz(t, "quiz");
        open();
        a.setUserInfo("Ann Smith", "ann@example.org");
        a.setVariable("Note", "~~~null~~~", null);
        process("quiz");
        assertTrue(body(0).contains("\r\nNote=\r\nQ1=true"), body(0));
    }

    @Test
    void oneLetterVarAddressIsReplacedByItsValue() throws Exception {
        quiz(mailed("Var(E)"), "quiz");
        open();
        a.setUserInfo("Ann Smith", "ann@example.org");
        a.setVariable("E", "teacher@example.org", null);
        process("quiz");
        // The closed boxes serve as the failure message, so an error box explains a missing mail.
        assertEquals(1, mail.getReceivedMessages().length, boxes);
        assertEquals("teacher@example.org", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
    }

    @Test
    void submitsResultsByPostAndGetAndKeepsTheResponse() throws Exception {
        Fixtures.TestFile t = new Fixtures.TestFile();
        t.action = WebTest.TEST_RESULTS_SUBMIT;
        // A relative submit address resolves against the page's base, which is the LmsServer.
        t.submit = "results.asp";
        t.flags = WebTest.TEST_FLAG_INCLUDE_VARIABLES;
        quiz(t, "quiz");
        t.submit = "cgi/results.asp";
        // The second file is a survey, sent by GET with a success prompt and without variables.
        t.flags = WebTest.TEST_METHOD_GET | WebTest.TEST_PROMPTSUCCESS | WebTest.TEST_SURVEY;
        quiz(t, "survey");
        open();
        a.setUserInfo(null, null);
        a.setVariable("VarName", "Ann", null);
        assertEquals("pass.html", process("quiz"));
        // The POST carries the test name, the score, each answer, the correct answer for the wrong
        // Q2, a right/total count per question type and the variables.
        printedLine("POST /results.asp", " TestName=Quiz", " Score=50", " Answer1=true", " Answer2=a",
                " CorrectAnswer2=b", " TrueFalse=1/1", " MultipleChoice=0/1", " Name=Ann");
        // The kept response shows its line ends as literal backslash sequences.
        assertEquals("200 OK\\r\\n", a.getProcessTestResponse("quiz"));
        assertEquals("pass.html", process("survey"));
        assertEquals("Quiz\nYour survey has been submitted.\n", boxes);
        // A survey sends SurveyName instead of TestName and, without TEST_FLAG_INCLUDE_VARIABLES,
        // no variables.
        assertFalse(printedLine("GET /cgi/results.asp", " SurveyName=Quiz", " Answer2=a").contains("Name=Ann"));
    }

    @Test
    void processesInAThreadWithThreadsParam() throws Exception {
        quiz(new Fixtures.TestFile(), "quiz");
        open("threads=1");
        // With threads=1 processTest returns null at once, and the page arrives later through
        // getProcessTestResult, polled for up to five seconds.
        assertNull(process("quiz"));
        for (int i = 0; i < 100 && a.getProcessTestResult("quiz") == null; i++) Thread.sleep(50);
        assertEquals("pass.html", a.getProcessTestResult("quiz"));
    }

    @Test
    void courseMillKeepsVariablesAndTakesResults() throws Exception {
        quiz(new Fixtures.TestFile(), "quiz");
        open("coursemill=1", "coursemillVersion=2");
        // Setting the course mill details fetches the stored variables at once.
        a.setCoursemillParms("u1", "Ann Smith", "C1", base + "cm");
        printedLine("POST /cm/persistvars.jsp", " get=yes");
        a.setVariable("AICC_Lesson_Location", "p2.html", null);
        a.setVariable("Kept", "1", "365");
        a.setVariable("Kept", "2", "365");
        // Changing a persisted variable posts the persisted variables with the current location;
        // printedLine takes the last post, which holds Kept=2.
        printedLine("POST /cm/persistvars.jsp", " vars=Kept=2\\r\\n", " loc=p2.html", " put=yes");
        // A new page with the same details reads back the saved variable and location.
        open("coursemill=1", "coursemillVersion=2");
        a.setCoursemillParms("u1", "Ann Smith", "C1", base + "cm");
        assertEquals("2", a.getVariable("Kept", "", null));
        assertEquals("p2.html", a.getVariable("AICC_Lesson_Location", "", null));
        assertEquals("pass.html", process("quiz"));
        printedLine("POST /cm/testresults.jsp", " user=u1", " course=C1", " Score=50", " Answer2=a");
        // Without coursemillVersion the location goes to bookmark.jsp by GET instead.
        open("coursemill=1");
        a.setCoursemillParms("u1", "Ann Smith", "C1", base + "cm");
        a.setVariable("AICC_Lesson_Location", "p3.html", "365");
        printedLine("GET /cm/bookmark.jsp currpage=p3.html");
    }

    @Test
    void courseMillRefusalAndEmptyReplyShowTheirMessages() throws Exception {
        // Kept in an array so the handler sees the reply that the test changes between calls.
        String[] reply = {"520 Unknown test\r\nTest Quiz is not in course C1\r\n"};
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            byte[] answer = reply[0].getBytes();
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        refusing.start();
        quiz(new Fixtures.TestFile(), "quiz");
        open("coursemill=1", "coursemillVersion=2");
        String cm = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/cm";
        a.setCoursemillParms("u1", "Ann Smith", "C1", cm);
        assertEquals("pass.html", process("quiz"));
        // A 520 reply shows the not-known message, followed by the server's lines joined without
        // their line breaks.
        assertEquals("Quiz\nThis test is not known to the server.\n520 Unknown testTest Quiz is not in course C1\n",
                boxes);
        // A reply with only an empty line shows the could-not-store message with an empty detail
        // line.
        reply[0] = "\r\n";
        a.setCoursemillParms("u1", "Ann Smith", "C1", cm);
        assertEquals("pass.html", process("quiz"));
        refusing.stop(0);
        assertEquals("Quiz\nThe server could not store the results.\n\n", boxes);
    }

    void openAicc(String... more) throws Exception {
        // AICC mode needs a default location, a course id and a unit id; the session id and the
        // URL-encoded LMS address then arrive as launch parameters.
        String[] params = {"aicc=1", "aiccDefLoc=p1.html", "aiccCourseID=C1", "aiccAuID=L1"};
        open(java.util.stream.Stream.concat(java.util.Arrays.stream(params), java.util.Arrays.stream(more))
                .toArray(String[]::new));
        a.setAICCParm("aicc_sid=S1&aicc_url=" + URLEncoder.encode(base + "lms/aicc", "UTF-8"));
    }

    @Test
    void aiccReadsAndSendsTheLmsData() throws Exception {
        openAicc();
        assertEquals("Ann Smith", a.GetParam("STUDENT_NAME"));
        assertEquals("S1001", a.GetParam("STUDENT_ID"));
        assertEquals("p1.html", a.GetParam("LESSON_LOCATION"));
        a.setVariable("Note", "hi", "365");
        // PutParam sends the given CORE lines together with the persisted variables under
        // CORE_LESSON; escaped line ends appear in the printout.
        a.PutParam("[CORE]", "score=80\r\nlesson_status=passed");
        printedLine("POST /lms/aicc", " command=PutParam", "score=80\\r\\nlesson_status=passed",
                "[CORE_LESSON]\\r\\nNote=hi", " session_id=S1");
        a.PutParam("[OBJECTIVE_STATUS]", "J_ID.1=obj1\r\nJ_Status.1=passed");
        printedLine("POST /lms/aicc", " command=PutParam", "[OBJECTIVE_STATUS]\\r\\nJ_ID.1=obj1\\r\\nJ_Status.1=passed");
        a.PutComments("Nice course");
        printedLine("POST /lms/aicc", " aicc_data=Nice course", " command=PutComments");
        a.ExitAU();
        printedLine("POST /lms/aicc", " command=ExitAU");
        // A new page reads back the score, status and persisted variable that the first page
        // stored in the LMS.
        openAicc();
        assertEquals("80", a.GetParam("SCORE"));
        assertEquals("passed", a.GetParam("LESSON_STATUS"));
        assertEquals("hi", a.getVariable("Note", "", null));
    }

    @Test
    void leavingThePageSavesAndExits() throws Exception {
        openAicc();
        a.GetParam("STUDENT_NAME");
        a.setVariable("Note", "bye", "365");
        // Closing the host posts the persisted variables and then ExitAU, and these are the last
        // two printed lines.
        host.close();
        host = null;
        String[] lines = printed.toString().split("\n");
        assertTrue(lines[lines.length - 2].contains("[CORE_LESSON]\\r\\nNote=bye"), lines[lines.length - 2]);
        assertTrue(lines[lines.length - 1].contains(" command=ExitAU"), lines[lines.length - 1]);
    }

    @Test
    void unknownLmsShowsAMessage() throws Exception {
        open("aicc=1", "aiccDefLoc=p1.html");
        // An LMS address that is not a usable URL shows a box, after which GetParam returns an
        // empty string.
        a.setAICCParm("aicc_sid=S1&aicc_url=unknown");
        CompletableFuture<String> name = CompletableFuture.supplyAsync(() -> a.GetParam("STUDENT_NAME"));
        assertEquals("Title Manager Applet\nThe address of the learning management system is unknown.\n",
                Fixtures.closeBox());
        assertEquals("", name.get(5, TimeUnit.SECONDS));
    }

    @Test
    void scormInteractionsGoToThePageScript() throws Exception {
        quiz(new Fixtures.TestFile(), "quiz");
        // With scorm and interactions set, each graded question goes to the page script, and the
        // printout shows the script call.
        open("scorm=1", "interactions=1");
        a.loadTest("quiz", "quiz", "p1.html");
        // The first run, before any answers are set, reports both questions as wrong with a null
        // response.
        a.processTest("quiz");
        printedLine("eval: ", "\"true-false\",\"true\",\"1\",null,\"wrong\"", "\"choice\",\"B\",\"1\",null,\"wrong\"");
        process("quiz");
        // After process sets the answers, Q1 is reported correct with the response true and Q2
        // wrong with the response A.
        printedLine("eval: { putSCORMInteractions( \"q1_1\",null,\"", "\",\"true-false\",\"true\",\"1\",\"true\",\"correct\",");
        printedLine("eval: ", "putSCORMInteractions( \"q2_2\",null,\"", "\",\"choice\",\"B\",\"1\",\"A\",\"wrong\",");
    }

    @Test
    void aiccInteractionsArriveAsCsv() throws Exception {
        quiz(new Fixtures.TestFile(), "quiz");
        openAicc("interactions=1", "interactionsText=1");
        a.GetParam("STUDENT_ID");
        process("quiz");
        // The CSV starts with a header row; each question row carries the course, student and
        // lesson ids, its type, answers, result and weight, and ends with the question text.
        printedLine("POST /lms/aicc", " command=PutInteractions", "aicc_data=\"course_id\",\"student_id\",\"lesson_id\"",
                "\\n\"C1\",\"S1001\",\"L1\",\"", "\",\"q1_1\",\"\",\"true-false\",\"true\",\"true\",\"correct\",\"1\",",
                "\",\"q2_2\",\"\",\"choice\",\"B\",\"A\",\"wrong\",\"1\",", "\"Text of Q2\"\\n");
    }
}
