/*
 * Runs inside a web page as an applet that keeps a bounded table of named string variables and
 * form values for page scripts, grades and sequences tests through WebTest objects, and reports
 * progress to a learning system by AICC HTTP posts, SCORM JavaScript calls or a course server's
 * persistence pages. init reads the page parameters once to size the variable, form-element and
 * test arrays and to choose which reporting modes are on; every later call indexes into those
 * fixed arrays. setVariable and addVariable are the single write path for variables, and they mark
 * persisted ones dirty through bPersistUpdated, which saveAICCPersist and
 * persistCoursemillVariables later flush. All AICC traffic goes through sendRequest; GetParam uses
 * it once to load the session, and it drops requests after ExitAU or while the applet is stopped.
 * Tests are looked up by file name, and processTest grades one and either finishes it in place or
 * hands it to a thread whose name carries the test file name back to run.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.sql.Time;
import java.util.Date;

import netscape.javascript.JSObject;

/*******************************************************************************
**
** Title Manager Applet
**
*******************************************************************************/

public class TitleMgrApplet extends Applet implements Runnable
{
   // Translatable Strings
   TitleMgrStrings tmStrings;

   // Variables List
   int maxNumVariables = 0;
   /**
    * numVariables counts the filled leading slots of arrVariables; entries are appended in order
    * and never removed, so an index returned by findVariable stays valid for the rest of the
    * session, and the capacity is maxNumVariables from the page.
    */
   int numVariables = 0;
   ArrObject[] arrVariables;
   int maxNumFormElements = 0;
   /**
    * Form elements use the same ArrObject record, but here bFlag means the value changed since the
    * last submitForm or emailForm, which send only flagged entries and then clear every flag.
    */
   int numFormElements = 0;
   ArrObject[] arrFormElements;
   int maxNumTests = 0;
   /**
    * Tests are appended by getTestIdx and looked up by file name without regard to case;
    * maxNumTests caps how many distinct test files one page session can hold.
    */
   int numTests = 0;
   WebTest[] arrTests;

   // Debug mode:
   // false disables debugging statements
   // true displays debugging statements to the appropriate channel
   boolean bDebugVarRead = false;    // reading variables
   /**
    * Each debug flag is switched on by one bit of the debug page parameter in init, and any set
    * bit also turns on bDebugMsg.
    */
   boolean bDebugVarWrite = false;   // writing variables
   boolean bDebugLMSComm = false;    // communicating with AICC or SCORM LMS
   boolean bDebugHTTPComm = false;   // communicating with web servers, etc.
   boolean bDebugMsg = false;        // other debug messages

   // CourseMill Functionality:
   // false disables CourseMill functionality
   // true enables CourseMill functionality
   boolean bCourseMill = false;

   // Interactions Functionality:
   // false disables Interactions functionality
   // true enables Interactions tracking
   boolean bInteractions = false;
   /**
    * These three options are only read from the page when interactions are enabled and are passed
    * unchanged to each test's HandleInteractions; bForceTFChoiceText starts true and a parameter
    * can only switch it off.
    */
   boolean bInteractionsText = false;
   boolean bForceTFChoiceText = true;
   boolean bAppendTimestamp = false;

   // SCORM functionality:
   // false disables SCORM functionality
   // true enables SCORM functionality
   boolean bSCORM = false;

   // AICC functionality:
   // false disables AICC functionality
   // true enables AICC functionality
   boolean bAICC = false;
   /**
    * Set whenever a persisted variable (one with bFlag) is created or changes value; it tells
    * saveAICCPersist and persistCoursemillVariables there is something to write, and only a
    * successful course-server write clears it.
    */
   boolean bPersistUpdated = false;
   /**
    * When true, processTest runs the grading worker on its own thread and returns at once; init
    * also forces this on for two VM vendors even without the threads parameter.
    */
   boolean bUseThreads = false;

   // Content Properties
   String strContentFrameset = null;
   /**
    * When set, every AICC post goes to this address instead of the LMS address, and sendRequest
    * then passes the real LMS address along as aicc_loc.
    */
   String strRedirURL = null;

   //the applet name
   String strAppletName = "Title Manager Applet";

   /**
    * Selects between the two course-server persistence protocols in persistCoursemillVariables: 2
    * or higher posts the whole flagged variable list, lower values only send the lesson location
    * as a bookmark.
    */
   int coursemillVersion;
   /**
    * 0 while SCORM is off, 1 for the parameter values 1 or yes, and 2004 for the value 2004; it is
    * forwarded to HandleInteractions.
    */
   int scormVersion;

   // Interaction tracking indexes
   int interactionsCourseID;
   /**
    * The course, lesson and student ID indexes cache findVariable results for ProcessTestWorker;
    * -1 means not found yet, so the lookup is repeated on each processed test until the variable
    * exists.
    */
   int interactionsLessonID;
   int interactionsStudentID;
   /**
    * interactionsTestIdx names the test whose question page is showing and interactionsQuestionIdx
    * the question, both set by loadTest; while the test index is not -1, every setVariable call
    * reports the variable name to that test.
    */
   int interactionsTestIdx;
   int interactionsQuestionIdx;

   /**
    * All interaction indexes start at -1 so that the first ProcessTestWorker call performs the ID
    * lookups and setVariable notifies no test before loadTest starts one.
    */
   public TitleMgrApplet()
   {
      coursemillVersion = 0;
      scormVersion = 0;

      interactionsCourseID = -1;
      interactionsLessonID = -1;
      interactionsStudentID = -1;
      interactionsTestIdx = -1;
      interactionsQuestionIdx = -1;
   }

   // The applet size
   int w, h;

   // The Applet frame
   Frame frame;

   // AICC default and possible session variables
   String strAICCurl = "";
   /**
    * strAICCurl and strAICCsid come from the startup string parsed by setAICCParm; the other AICC
    * fields mirror values read from or written to the [CORE] section so GetParam can answer
    * without another request.
    */
   String strAICCsid = "";
   /**
    * Sent as the version field of every AICC post.
    */
   String strAICCversion = "3.0.1";
   String strAICCcmd = "";
   String strAICCstudentid = "";
   String strAICCemail = "";
   String strAICCstudentname = "";
   String strAICClessonlocation = "";
   String strAICClessonstatus = "";
   String strAICCcredit = "";
   String strAICCscore = "";
   String strAICCtime = "";
   String strAICCcourseid = "";
   /**
    * Comes from the aiccDefLoc parameter and fills an empty lesson location after each AICC
    * request.
    */
   String strDefaultLocation = "";

   /**
    * Base address of the course server, given by setCoursemillParms; the persistence page names
    * are appended to it.
    */
   String strCourseMillBase = "";

   /**
    * Holds the body of the last submitForm reply with its line breaks removed;
    * getSubmitFormResponse returns it.
    */
   String strFormSubmitResponse = "";

   // AICC time tracking
   String strAICCreporttime = "00:00:00";
   /**
    * Holds the LMS-reported total time as loaded, so lAICCtime minus lPassedtime is the time spent
    * in this session, which is what PutParam reports.
    */
   long lPassedtime = 0;
   /**
    * The millisecond value Time.valueOf gives to midnight in the local time zone; adding it to a
    * duration in milliseconds lets Time.toString print that duration as hh:mm:ss, so 90,000 ms
    * plus lZerotime prints 00:01:30.
    */
   long lZerotime = Time.valueOf(strAICCreporttime).getTime();
   /**
    * Running total time as a Time-style millisecond value; it is set from the LMS TIME field and
    * grown by each PutParam that carries no time of its own.
    */
   long lAICCtime = 0;

   // AICC error values
   String strAICCerror = "none";
   /**
    * Defaults that GetParam returns until a [CORE] ERROR or ERROR_TEXT line replaces them;
    * GetParam also returns strAICCerror for any name it does not recognise.
    */
   String strAICCerrortext = "none";

   // AICC lesson sections
   String strCoreLesson = "";
   /**
    * The four section strings keep the raw text of their sections with lines joined by CRLF;
    * sendRequest fills them from the LMS reply and PutParam replaces one when the page writes that
    * section.
    */
   String strCoreVendor = "";
   String strEvaluation = "";
   String strObjectiveStatus = "";

   // AICC time reporting
   long startTime = 0;
   /**
    * startTime marks when time was last counted (set by setAICCParm, then moved by each PutParam
    * without its own time); lastSend is when the last AICC request finished, used by the heartbeat
    * check in PutParam.
    */
   long lastSend = 0;
   /**
    * Read in minutes and converted to milliseconds in init; PutParam holds back an update that
    * carries a lesson location until this long has passed since the last request.
    */
   long hbTime = 5;

   /**
    * bFirstGet makes GetParam fetch the LMS data only once. bExited and bSuspended make
    * sendRequest drop requests: bExited after ExitAU, bSuspended between stop and start.
    */
   boolean bFirstGet = true;
   boolean bExited = false;
   boolean bSuspended = false;

   // AICC lesson location pending
   boolean bSendLessonLocation = false;

   // Normalize Test Results
   boolean bNormalize = false;


   // Applet initialization
   // Load all properties and establish initial values for class variables
   @Override
   public void init()
   {
      // Reads every page parameter once; the array sizes set here are fixed for the life of the
      // applet, and maxNumberVars, maxNumberFormElements and maxNumberTests must be present as
      // decimal integers, because new Integer throws NumberFormatException for null or non-numeric
      // text.
      java.lang.String strSearch = null;
      java.lang.String debugStr = null;
      java.lang.String strTemp = null;
      java.net.URL url;
      int loop;

      // w and h keep the size given by the page, read before the setSize call at the end of init;
      // paint draws with these values.
      w = this.getSize().width;
      h = this.getSize().height;
      tmStrings = new TitleMgrStrings();

      // Find the frame...
      Component ptr = this;

      // Walks up the AWT parents until a Frame is found; the modal boxes in showMB and showMLMB
      // and the test processing use that frame as their owner.
      do
      {
         ptr = ptr.getParent();
      }
      while (!(ptr instanceof Frame));
      frame = (Frame)ptr;

      debugStr = getParameter("debug");
      if (debugStr != null)
      {
         // The debug parameter is a bit mask: 1 variable reading, 2 variable writing, 4 LMS
         // traffic, 8 HTTP traffic. For example debug=6 turns on variable writing and LMS
         // messages, and any set bit also enables the general messages.
         int debugVar = new Integer(debugStr).intValue();
         if ((debugVar & 1) != 0)  // variable reading
         {
            bDebugVarRead = true;
            bDebugMsg = true;
         }
         if ((debugVar & 2) != 0)  // variable writing
         {
            bDebugVarWrite = true;
            bDebugMsg = true;
         }
         if ((debugVar & 8) != 0)  // HTTP communication
         {
            bDebugHTTPComm = true;
            bDebugMsg = true;
         }
         if ((debugVar & 4) != 0)  // LMS communication
         {
            bDebugLMSComm = true;
            bDebugMsg = true;
         }

      }
      if (bDebugMsg)
         System.out.println(strAppletName);

      // Loads the localized texts relative to the page's address; the error prefixes such as ERRIO
      // and ERRSE used by the submit and AICC methods all come from tmStrings.
      strSearch = getParameter("strings");
      if (strSearch != null)
         tmStrings.loadStringFile(getDocumentBase(),strSearch,bDebugMsg);

      strSearch = getParameter("content");
      if (strSearch != null)
      {
         strContentFrameset = strSearch;
         if (bDebugMsg)
            System.out.println ("Content Frameset = " + strContentFrameset);
      }

      strSearch = getParameter("redirURL");
      if (strSearch != null)
      {
         if (strSearch.length() > 4)
            strTemp = strSearch.substring(0,4);
         else
            strTemp = strSearch;
         if (strTemp.equalsIgnoreCase("http"))
            strRedirURL = strSearch;
         else
         {
            url = getCodeBase();
            if (strSearch.charAt(0) == '/')
               strRedirURL = url.getProtocol() + "://" + url.getHost() + strSearch;
            else
               strRedirURL = url.toExternalForm() + strSearch;
         }
         if (bDebugMsg)
            System.out.println ("AICC Redirector URL = " + strRedirURL);
      }

      strSearch = getParameter("maxNumberVars");
      // A value of 0 or less leaves arrVariables null, and addVariable then refuses every entry
      // because numVariables is never below the maximum.
      maxNumVariables = new Integer(strSearch).intValue();
      if (maxNumVariables > 0) {
         if (bDebugMsg)
            System.out.println ("MaxNumVariables = " + strSearch);
         arrVariables = new ArrObject[maxNumVariables];
         for (loop = 0; loop < maxNumVariables; loop++)
            arrVariables[loop] = null;
      }

      strSearch = getParameter("maxNumberFormElements");
      maxNumFormElements = new Integer(strSearch).intValue();
      if (maxNumFormElements > 0) {
         if (bDebugMsg)
            System.out.println ("MaxNumFormElements = " + strSearch);
         arrFormElements = new ArrObject[maxNumFormElements];
         for (loop = 0; loop < maxNumFormElements; loop++)
            arrFormElements[loop] = null;
      }

      strSearch = getParameter("maxNumberTests");
      maxNumTests = new Integer(strSearch).intValue();
      if (maxNumTests > 0) {
         if (bDebugMsg)
            System.out.println ("MaxNumTests = " + strSearch);
         arrTests = new WebTest[maxNumTests];
         for (loop = 0; loop < maxNumTests; loop++)
            arrTests[loop] = null;
      }

      // Course-server mode is on only for 1 or yes in any case; its version defaults to 0, which
      // selects the older bookmark protocol.
      strSearch = getParameter("coursemill");
      if (strSearch != null) {
        if ((strSearch.equalsIgnoreCase("1")) || (strSearch.equalsIgnoreCase("yes"))) {
          bCourseMill = true;
          strSearch = getParameter("coursemillVersion");
          if (strSearch != null)
            coursemillVersion = new Integer(strSearch).intValue();
          if (bDebugMsg)
          {
            System.out.println ("Coursemill Interface Enabled");
            System.out.println ("Coursemill Version = " + coursemillVersion);
          }
        }
      }

      // Threads are used when the parameter asks for them, or otherwise when the VM vendor string
      // matches one of the two vendor checks below.
      strSearch = getParameter("threads");
      if ((strSearch != null) &&
          ((strSearch.equalsIgnoreCase("1")) || (strSearch.equalsIgnoreCase("yes")))) {
          bUseThreads = true;
          if (bDebugMsg)
            System.out.println ("Threading Enabled");
      }
      else
      {
         String vendor = System.getProperty("java.vendor");
         if (vendor.equalsIgnoreCase("Microsoft Corp."))
         {
            bUseThreads = true;
            if (bDebugMsg)
               System.out.println ("Forcing dialog threads for Microsoft VM");
         }
         else if (vendor.indexOf("Apple") >= 0)
         {
            bUseThreads = true;
            if (bDebugMsg)
               System.out.println ("Forcing dialog threads for Apple VM");
         }
      }

      // 1 or yes selects SCORM version 1 and 2004 selects version 2004; any other value leaves
      // SCORM off.
      strSearch = getParameter("scorm");
      if (strSearch != null) {
        if ((strSearch.equalsIgnoreCase("1")) || (strSearch.equalsIgnoreCase("yes"))) {
          bSCORM = true;
          scormVersion = 1;
          if (bDebugMsg)
            System.out.println ("SCORM Interface Enabled");
        }
        if (strSearch.equalsIgnoreCase("2004")) {
          bSCORM = true;
          scormVersion = 2004;
          if (bDebugMsg)
            System.out.println ("SCORM 2004 Interface Enabled");
        }
      }

      // AICC initialization
      strSearch = getParameter("aicc");
      // The options below are only read when AICC is on, so heartbeat, normalize and the course
      // and AU IDs keep their defaults otherwise.
      if (strSearch != null) {
        if ((strSearch.equalsIgnoreCase("1")) || (strSearch.equalsIgnoreCase("yes"))) {
          bAICC = true;
          if (bDebugMsg)
            System.out.println ("AICC Interface Enabled");
          strDefaultLocation = getParameter("aiccDefLoc");
          if (bDebugMsg) {
             System.out.println ("Default Location = " + strDefaultLocation);
          }
          // Heartbeat values of zero or less fall back to 5. Values under 1000 are taken as
          // minutes and multiplied by 60000, so the default 5 becomes 300,000 ms; values of 1000
          // or more are kept as milliseconds.
          strSearch = getParameter("HeartbeatMins");
          if (strSearch != null) {
            hbTime = new Integer(strSearch).intValue();
            if (hbTime <= 0) {
              hbTime = 5;
            }
          }
          if (bDebugMsg) {
             System.out.println ("Heartbeat Timeout = " + hbTime);
          }
          if (hbTime < 1000) {
              hbTime = hbTime * 60000;
          }

          strSearch = getParameter("normalize");
          if (strSearch != null) {
            if ((strSearch.equalsIgnoreCase("1")) || (strSearch.equalsIgnoreCase("yes"))) {
              bNormalize = true;
              if (bDebugMsg)
                System.out.println ("Normalize Test Results Enabled");
            }
          }

          // Course and AU IDs given by the page become ordinary non-persisted variables COURSE_ID
          // and LESSON_ID, the names ProcessTestWorker looks up for AICC interactions.
          strSearch = getParameter("aiccCourseID");
          if (strSearch != null) {
             setVariable("COURSE_ID",strSearch,null);
          }

          strSearch = getParameter("aiccAuID");
          if (strSearch != null) {
             setVariable("LESSON_ID",strSearch,null);
          }
        }
      }

      // Interaction tracking needs a channel to report on, so its parameters are only read when
      // SCORM or AICC is enabled.
      if ((bSCORM == true) || (bAICC == true)) {
        strSearch = getParameter("interactions");
        if (strSearch != null) {
          if ((strSearch.equalsIgnoreCase("1")) || (strSearch.equalsIgnoreCase("yes"))) {
            bInteractions = true;
            if (bDebugMsg)
              System.out.println ("Interactions Enabled");

            strSearch = getParameter("interactionsText");
            if (strSearch != null)
              if ((strSearch.equalsIgnoreCase("1")) || (strSearch.equalsIgnoreCase("yes"))) {
                bInteractionsText = true;
                if (bDebugMsg)
                  System.out.println ("Interactions Text Enabled");
              }

            strSearch = getParameter("addTimestamp");
            if (strSearch != null)
              if ((strSearch.equalsIgnoreCase("1")) || (strSearch.equalsIgnoreCase("yes"))) {
                bAppendTimestamp = true;
                if (bDebugMsg)
                  System.out.println ("Append Timestamp Enabled");
              }

            strSearch = getParameter("forceTFChoiceText");
            if (strSearch != null)
              if ((strSearch.equalsIgnoreCase("0")) || (strSearch.equalsIgnoreCase("no"))) {
                bForceTFChoiceText = false;
                if (bDebugMsg)
                  System.out.println ("True False Choice Text - No Force");
              }
          }
        }
      }

      // The null layout and fixed 430 by 270 size are applied last, after w and h were captured.
      this.setLayout(null);
      this.setSize(430,270);
   }

   // Destructor code
   public void destroy()
   {
      // Sends ExitAU if the page is torn down before the content exited. bSuspended is cleared
      // first because the browser calls stop before destroy, and sendRequest would otherwise drop
      // the message.
      if (bDebugMsg)
        System.out.println ("Destroy");
      if ((bAICC == true) && (bExited == false)) {
        bSuspended = false;
        sendRequest("ExitAU", null);
        bExited = true;
     }
   }
   
   //Called by Browser start
   public void start()
   {
      // Re-enables AICC sending after a stop.
      if (bDebugMsg)
        System.out.println ("Start request");
      if (bAICC == true)
        bSuspended = false;
   }

   /**
    * Flushes pending AICC data before setting bSuspended, since sendRequest ignores everything
    * once it is set. If no persisted variable changed but a lesson location is still waiting, an
    * empty [CORE] PutParam sends it together with the default time, score and status.
    */
   public void stop()
   {
      if (bDebugMsg)
        System.out.println ("Received stop request");
      if (bAICC == true) {
        if (bExited == false) {
          if (saveAICCPersist(null) == false && bSendLessonLocation) {
            PutParam("[CORE]", "");
          } 
        }
        bSuspended = true;
      }
   }

   //Thread run function
   public void run()
   {
      // processTest names each worker thread after its test file, so the name finds the test here;
      // clearing testThread afterwards lets a later processTest call start a new worker.
      int testIdx = getTestIdx(Thread.currentThread().getName(),false);
      if (testIdx < 0)
         return;
      ProcessTestWorker(testIdx);
      arrTests[testIdx].testThread = null;
   }

   /**
    * Missing or unloaded tests count as not passed. Otherwise the test is graded again and fails
    * only when it is auto-graded, the score is not -1 and the score is below the passing grade;
    * with a passing grade of 70, a score of 65 fails while -1 passes.
    */
   public boolean GetIfTestPassed(java.lang.String strTestFileName)
   {
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return false;
      int testScore = arrTests[testIdx].GradeTest(arrVariables,numVariables,(bDebugVarRead || bDebugVarWrite));
      if ((arrTests[testIdx].bAutoGrade == true) && (testScore < arrTests[testIdx].iPassingGrade)
          && (testScore != -1))
         return false;
      return true;
   }

   //Main Process Test Function
   protected void ProcessTestWorker(int testIdx)
   {
      // Produces the page to show after a test: ProcessTest receives the student, course and
      // server context, and a result starting with # names another test file, which is resolved
      // through getNextTestPage with an empty page name. Interaction data then goes to the LMS
      // when tracking is on.
      arrTests[testIdx].strTestResult = null;
      arrTests[testIdx].strTestResult = arrTests[testIdx].ProcessTest(frame, getCodeBase(), bCourseMill,
         strCourseMillBase, strAICCstudentname, strAICCstudentid,
         strAICCemail, strAICCcourseid, arrVariables, numVariables,
         tmStrings,bDebugHTTPComm);

      if (arrTests[testIdx].strTestResult.indexOf('#') == 0)
      {
         java.lang.String tempStr = arrTests[testIdx].strTestResult.substring(1);
         arrTests[testIdx].strTestResult = getNextTestPage(tempStr,"");
      }

      if (bInteractions == true)
      {
         if (bSCORM == true)
         {
            // SCORM and AICC store the IDs under different variable names; an index found once is
            // kept because variables are never removed.
            if (interactionsCourseID == -1)
               interactionsCourseID = findVariable("cmi.core.course_id");
            if (interactionsLessonID == -1)
               interactionsLessonID = findVariable("cmi.core.lesson_id");
            if (interactionsStudentID == -1)
               interactionsStudentID = findVariable("cmi.core.student_id");
         }
         else
         {
            if (interactionsCourseID == -1)
               interactionsCourseID = findVariable("COURSE_ID");
            if (interactionsLessonID == -1)
               interactionsLessonID = findVariable("LESSON_ID");
            if (interactionsStudentID == -1)
               interactionsStudentID = findVariable("STUDENT_ID");
         }
         // An ID variable that does not exist yet is sent as an empty string.
         java.lang.String courseID = null;
         if (interactionsCourseID != -1)
            courseID = arrVariables[interactionsCourseID].strValue;
         else
            courseID = "";
         java.lang.String lessonID = null;
         if (interactionsLessonID != -1)
            lessonID = arrVariables[interactionsLessonID].strValue;
         else
            lessonID = "";
         java.lang.String studentID = null;
         if (interactionsStudentID != -1)
            studentID = arrVariables[interactionsStudentID].strValue;
         else
            studentID = "";

         java.lang.String interactResults = arrTests[testIdx].HandleInteractions(
             courseID,studentID,lessonID,arrVariables,numVariables,
             scormVersion,bInteractionsText,bDebugLMSComm,
             bAppendTimestamp,bForceTFChoiceText);

         // SCORM results are JavaScript evaluated in the page's window, and any failure, including
         // a missing JSObject class, is silently ignored; AICC results go out as a PutInteractions
         // request.
         if (bSCORM == true)
         {
            try
            {
               JSObject jsEnv = JSObject.getWindow(this);
               if (bDebugLMSComm)
                  System.out.println(interactResults);
               jsEnv.eval(interactResults);
            }
            catch (NoClassDefFoundError x)
            {
            }
            catch (Exception x2)
            {
            }
         }
         else  // AICC
            PutInteractions(interactResults);
      }
   }

   /**
    * Stores the course-server session details; from version 2 on it also reads the stored
    * variables back from the server, and the name argument plays no part in that read.
    */
   public void setCoursemillParms(java.lang.String UserID, java.lang.String UserName,
                                  java.lang.String courseID, java.lang.String baseURL)
   {
      strCourseMillBase = baseURL;
      strAICCstudentid = UserID;
      strAICCstudentname = UserName;
      strAICCcourseid = courseID;
      if (bDebugLMSComm)
      {
         System.out.println ("CourseMill: " + strCourseMillBase);
         System.out.println ("User ID   : " + strAICCstudentid);
         System.out.println ("User Name : " + strAICCstudentname);
         System.out.println ("Course ID : " + strAICCcourseid);
      }
      if ((bCourseMill == true) && (coursemillVersion >= 2))
         persistCoursemillVariables(false,strAICCstudentname);
   }

   /**
    * Synchronises variables with the course server. It returns false only when a needed
    * AICC_Lesson_Location variable is missing, the address is malformed, the reply is empty, the
    * status is 550 (or 500 in the older protocol), or the request throws. Writes happen only while
    * bPersistUpdated is set; reads always run. The older protocol only sends a GET to
    * bookmark.jsp, and only when varName is AICC_Lesson_Location; for other names nothing is sent
    * and true is returned.
    */
   protected boolean persistCoursemillVariables(boolean bWrite,
      java.lang.String varName)
   {
      boolean bRC = true;

      if ((bCourseMill == true) && ((bPersistUpdated == true) || (bWrite == false)))
      {
         java.net.URL tmURL = null;
         int locIdx = findVariable("AICC_Lesson_Location");
         // A write, or any call in the older protocol, needs the AICC_Lesson_Location variable; a
         // version-2 read can proceed without it.
         if ((locIdx < 0) && (bWrite || (coursemillVersion < 2)))
            return false;
         try
         {
            if (coursemillVersion >= 2)
               tmURL = new java.net.URL(strCourseMillBase+"/persistvars.jsp");
            else
            {
               if (varName.equalsIgnoreCase("AICC_Lesson_Location"))
               {
                  java.lang.StringBuffer tmURLStr = new java.lang.StringBuffer(64);
   
                  tmURLStr.append(strCourseMillBase+"/bookmark.jsp?currpage=");
                  java.lang.String locStr = arrVariables[locIdx].strValue;
                  tmURLStr.append(locStr);
                  tmURL = new java.net.URL(tmURLStr.toString());
               }
            }
         }
         catch (java.net.MalformedURLException e)
         {
            bRC = false;
         }
         if ((tmURL != null) && (bRC == true))
         {
            TrivantisHttp tmHTTP = new TrivantisHttp(tmURL);
            java.util.Properties prop = new java.util.Properties();
            java.lang.StringBuffer varsBuff = new java.lang.StringBuffer(1024);
            java.lang.String newline = "\r\n";

            // A read carries only get=yes, and an older-protocol write carries no fields because
            // the bookmark travels in the query string.
            if (bWrite == true)
            {
               if (coursemillVersion >= 2)
               {
                  prop.put("put","yes");
                  // Only flagged variables are sent, one name=value per CRLF-terminated line in
                  // the vars field; loc carries the lesson location separately.
                  for (int i = 0; i < numVariables; i++)
                  {
                     if (arrVariables[i].bFlag)
                     {
                        varsBuff.append(arrVariables[i].strName);
                        varsBuff.append("=");
                        varsBuff.append(arrVariables[i].strValue);
                        varsBuff.append(newline);
                     }
                  }
                  if (locIdx >= 0)
                     prop.put("loc", arrVariables[locIdx].strValue);
                  prop.put("vars", varsBuff.toString());
               }
            }
            else
            {
               prop.put("get","yes");
            }
   
            java.io.InputStream httpResponse;
   
            try
            {
               if (coursemillVersion >= 2)
                  httpResponse = tmHTTP.sendPostMessage(prop,bDebugHTTPComm);
               else
                  httpResponse = tmHTTP.sendGetMessage(bDebugHTTPComm);
   
               DataInputStream dis = new DataInputStream(new BufferedInputStream(httpResponse));
   
               // Blank lines before the status line are skipped; the first non-blank line carries
               // the status code checked below.
               java.lang.String tempStr = dis.readLine();
               while ((tempStr != null) && (tempStr.length() == 0))
                  tempStr = dis.readLine();
               if (bDebugHTTPComm)
                  System.out.println (tempStr);
               if (tempStr == null)
                  bRC = false;
               else if (tempStr.startsWith("200"))
               {
                  // After a 200 reply to a read, each remaining name=value line becomes a
                  // persisted variable and lines without = are skipped; since setVariable writes
                  // back in course-server mode, each loaded pair can itself start a write request.
                  if (bWrite == false)
                  {
                     tempStr = dis.readLine();
                     while (tempStr != null)
                     {
                        java.lang.String vName;
                        java.lang.String vData;
                        int equIdx = tempStr.indexOf('=');
                        if (equIdx >= 0)
                        {
                           vName = tempStr.substring(0,equIdx);
                           vData = tempStr.substring((equIdx+1));
                           setVariable(vName,vData,"365");
                        }
                        tempStr = dis.readLine();
                     }
                  }
               }
               else if (tempStr.startsWith("550") ||
                        (tempStr.startsWith("500") && (coursemillVersion < 2)))
               {
                  // The page is then sent elsewhere by JavaScript: the CMTO text is shown in an
                  // alert and the parent document navigates to an address read from a cookie;
                  // JavaScript failures are ignored.
                  bRC = false;
                  try
                  {
                     JSObject jsEnv = JSObject.getWindow(this);
                     java.lang.StringBuffer jsCommand = new java.lang.StringBuffer(1024);
                     jsCommand.append(
                        "alert(\'"+tmStrings.getString("CMTO")+
                        "\'); parent.document.location.href=readCookie(\'TrivantisBase\', \'/\');");
                     if (bDebugHTTPComm)
                        System.out.println(jsCommand.toString());
                     jsEnv.eval(jsCommand.toString());
                  }
                  catch (NoClassDefFoundError x)
                  {
                  }
                  catch (Exception x2)
                  {
                  }
               }
               dis.close();
            }
            catch (IOException e)
            {
               bRC = false;
               if (bDebugHTTPComm)
                  System.out.println (e.getMessage());
            }
            catch (SecurityException e)
            {
               bRC = false;
               if (bDebugHTTPComm)
                  System.out.println (e.getMessage());
            }
         }
         // Only a successful write clears the dirty flag, so a failed write is tried again on the
         // next change.
         if (bWrite && bRC)
            bPersistUpdated = false;
      }
      return bRC;
   }

   /**
    * Both values are passed to ProcessTest, and a non-empty e-mail replaces toaddr as the first
    * address argument in emailForm.
    */
   public void setUserInfo(java.lang.String UserName, java.lang.String UserEMail)
   {
      strAICCstudentname = UserName;
      strAICCemail = UserEMail;
      if (bDebugLMSComm)
      {
         System.out.println ("User Name : " + strAICCstudentname);
         System.out.println ("User EMail: " + strAICCemail);
      }
   }

   //Returns the index of a variable, or -1 if it does not exist
   public int findVariable(java.lang.String varName)
   {
      // Linear scan of the filled slots ignoring case, returning the first match; variable names
      // therefore differ only by letters, not by case, everywhere in the applet.
      for (int i = 0; i < numVariables; i++)
         if (arrVariables[i].strName.equalsIgnoreCase(varName))
            return i;
      return -1;
   }

   //Reading SSI Standard Variable
   public java.lang.String getVariable(java.lang.String varName, java.lang.String varValue, java.lang.String persist)
   {
      // Returns the stored value when the variable exists; otherwise creates it with the given
      // default and persist setting and returns that default, turned into an empty string when
      // null. When the table is full the default is still returned but nothing is stored.
      int i = findVariable(varName);
      if (i >= 0) {
         varValue = arrVariables[i].strValue;
         if (bDebugVarRead)
            System.out.println ("getVariable for "+varName+" = "+varValue);
         return varValue;
      }
      else
      {
         return addVariable(varName, varValue, persist);
      }
   }

   //Setting Internal Variables
   public void setVariable(java.lang.String varName, java.lang.String varValue, java.lang.String persist)
   {
      // An existing variable keeps its persist flag, because persist is only used when addVariable
      // creates a new entry.
      int i = findVariable(varName);
      if (bDebugVarWrite)
        System.out.println ("setVariable for "+varName+" to "+varValue);
      // While loadTest has an active interaction question, every write is reported to that test
      // with the question index, whichever variable it is.
      if (interactionsTestIdx != -1)
         arrTests[interactionsTestIdx].SetInteraction(varName,interactionsQuestionIdx);
      if (i >= 0) {
         // Only a real change to a persisted variable sets the dirty flag: a flagged variable
         // holding 5 set to 5 leaves bPersistUpdated alone, while setting it to 6 sets it.
         if ((arrVariables[i].bFlag == true) &&
             (!(arrVariables[i].strValue.equals(varValue))))
            bPersistUpdated = true;
         arrVariables[i].strValue = varValue;
         if (varName.equalsIgnoreCase("cmi.core.student_name"))
            strAICCstudentname = varValue;
         // In course-server mode every update calls the writer, which skips the request unless
         // something persisted has changed.
         if (bCourseMill)
            persistCoursemillVariables(true,varName);
      }
      else
      {
         addVariable(varName, varValue, persist);
      }
   }

   /**
    * Appends a new entry. A non-null persist argument, whatever its text, flags the variable for
    * saving and sets bPersistUpdated; the callers here pass 365.
    */
   protected java.lang.String addVariable(java.lang.String varName,
      java.lang.String varValue, java.lang.String persist)
   {
      if (varValue == null)
         varValue = "";
      if (numVariables < maxNumVariables)
      {
         arrVariables[numVariables] = new ArrObject();
         arrVariables[numVariables].strName = varName;
         arrVariables[numVariables].strValue = varValue;
         if (persist != null)
         {
            arrVariables[numVariables].bFlag = true;
            bPersistUpdated = true;
         }
         if (bDebugVarWrite)
           System.out.println ("Adding Variable #"+numVariables+" "+varName+" to "+varValue);
         if (varName.equalsIgnoreCase("cmi.core.student_name"))
           strAICCstudentname = varValue;
         numVariables++;
         if (bCourseMill)
            persistCoursemillVariables(true,varName);
      }
      else
        System.out.println ("Exceeded Maximum Number of Supported Variables");
      // The value is returned even when the table was full and nothing was stored.
      return varValue;
   }

   //Adding Internal Form Elements
   public void addFormElement(java.lang.String varName, java.lang.String varValue)
   {
      // Updates the element with the same name, ignoring case, or appends one; either way it is
      // flagged so the next submitForm or emailForm includes it once.
      int i;
      if (bDebugVarWrite)
        System.out.println ("addFormElement for "+varName+" to "+varValue);
      for (i = 0; i < numFormElements; i++)
      {
         if (arrFormElements[i].strName.equalsIgnoreCase(varName)) {
            arrFormElements[i].strValue = varValue;
            arrFormElements[i].bFlag = true;
            return;
         }
      }
      if (numFormElements < maxNumFormElements)
      {
         arrFormElements[numFormElements] = new ArrObject();
         arrFormElements[numFormElements].strName = varName;
         arrFormElements[numFormElements].strValue = varValue;
         arrFormElements[numFormElements].bFlag = true;
         numFormElements++;
      }
      else
        System.out.println ("Exceeded Maximum Number of Supported Form Elements");
   }

   //Main Paint Function
   public void paint (java.awt.Graphics g)
   {
      // Draws only when the font height is smaller than the applet in both directions: a white
      // background and a black one-pixel border, using the size captured in init.
      int strY;
      int strH = g.getFontMetrics().getHeight();

      if ((strH < w) && (strH < h))
      {
         strY = (h+strH)/2;
         g.setColor(Color.white);
         g.fillRect(0,0,w-1,h-1);
         g.setColor(Color.black);
         g.drawRect(0,0,w-1,h-1);
      }
   }

   /**
    * Calls paint directly instead of the default update, which would clear the area first.
    */
   public void update(java.awt.Graphics g)
   {
      paint(g);
   }

   /**
    * Drops a leading var prefix in any case when more text follows it: varScore is submitted as
    * Score, while a name of just var stays var. A null name becomes empty.
    */
   protected java.lang.String getVariableSubmitName(int index)
   {
      java.lang.String varName = arrVariables[index].strName;
      if (varName == null)
        varName = "";
      if ((varName.length() > 3) && (varName.substring(0,3).equalsIgnoreCase("var")))
        return (varName.substring(3));
      else
        return (varName);
   }

   /**
    * Values longer than 7 characters that start with one of the three ~~f=N~~ markers are cut to
    * the text after the first #, so ~~f=2~~x#hello yields hello; with no # the whole value is kept
    * because indexOf returns -1. The ~~~null~~~ marker is submitted as an empty string.
    */
   protected java.lang.String getVariableSubmitValue(int index)
   {
      java.lang.String varValue = arrVariables[index].strValue;
      if (varValue == null)
         varValue = "";
      if (varValue.length() > 7)
      {
         java.lang.String tempStr = varValue.substring(0,7);
         if (tempStr.equalsIgnoreCase("~~f=1~~") || tempStr.equalsIgnoreCase("~~f=2~~") || tempStr.equalsIgnoreCase("~~f=4~~"))
           return (varValue.substring(varValue.indexOf('#')+1));
         if (varValue.equalsIgnoreCase("~~~null~~~"))
           return ("");
      }
      return (varValue);
   }

   /**
    * Form element names are submitted as stored, without the var-prefix stripping applied to
    * variables.
    */
   protected java.lang.String getFormElementSubmitName(int index)
   {
      java.lang.String varName = arrFormElements[index].strName;
      if (varName == null)
        varName = "";
      return (varName);
   }

   /**
    * Applies the same marker unwrapping as getVariableSubmitValue to a form element's value.
    */
   protected java.lang.String getFormElementSubmitValue(int index)
   {
      java.lang.String varValue = arrFormElements[index].strValue;
      if (varValue == null)
         varValue = "";
      if (varValue.length() > 7)
      {
         java.lang.String tempStr = varValue.substring(0,7);
         if (tempStr.equalsIgnoreCase("~~f=1~~") || tempStr.equalsIgnoreCase("~~f=2~~") || tempStr.equalsIgnoreCase("~~f=4~~"))
           return (varValue.substring(varValue.indexOf('#')+1));
         if (varValue.equalsIgnoreCase("~~~null~~~"))
           return ("");
      }
      return (varValue);
   }

   /**
    * Sends every variable either as an e-mail, when the address starts with mailto:, or as an HTTP
    * POST. Returns null on success, or a localized error prefix followed by the exception message.
    */
   public java.lang.String submitVariables(java.lang.String url,
                                         java.lang.String subject)
   {
      TrivantisHttp tmHTTP = null;
      java.util.Properties prop = null;
      java.io.InputStream httpResponse = null;
      java.lang.String newline = "\r\n";
      java.net.URL tmURL;
      java.lang.String useURL = url;

      if (bDebugHTTPComm)
         System.out.println ("submitVariables");
      try
      {
         java.lang.String tempStr;
         if (useURL.length() > 7)
            tempStr = useURL.substring(0,7);
         else
            tempStr = useURL;
         // The text after mailto: is used as both address arguments of the message, and the code
         // base's host is passed to send; the name=value body uses the same submit-name and
         // submit-value rules as the POST.
         if (tempStr.equalsIgnoreCase("mailto:"))       // mail to
         {
            java.lang.StringBuffer varsBuff = new java.lang.StringBuffer();

            for (int i = 0; i < numVariables; i++)
            {
               java.lang.String newName = getVariableSubmitName(i);
               java.lang.String newValue = getVariableSubmitValue(i);
               varsBuff.append(newName);
               varsBuff.append("=");
               varsBuff.append(newValue);
               varsBuff.append(newline);
            }
            tempStr = useURL.substring(7);
            TextMessage lectMsg = new TextMessage(tempStr,tempStr,subject,varsBuff.toString(),tmStrings);
            lectMsg.send(getCodeBase().getHost(), bDebugHTTPComm);
            return null;
         }
         else if (useURL.length() > 4)
            tempStr = useURL.substring(0,4);
         else
            tempStr = useURL;
         // Relative addresses are resolved as in init: a leading slash keeps only the code base's
         // protocol and host, anything else is appended to the full code base address.
         if (!tempStr.equalsIgnoreCase("http"))
         {
            java.net.URL docURL = getCodeBase();
            if (useURL.charAt(0) == '/')
               useURL = docURL.getProtocol() + "://" + docURL.getHost() + useURL;
            else
               useURL = docURL.toExternalForm() + useURL;
         }
         if (bDebugHTTPComm)
            System.out.println ("Submitting to "+useURL);

         tmURL = new java.net.URL(useURL);
      }
      catch (java.net.MalformedURLException e)
      {
         return (tmStrings.getString("ERRMU")+useURL);
      }
      catch (UnknownHostException e)
      {
         return (tmStrings.getString("ERRUH")+e.getMessage());
      }
      catch (MailException e)
      {
         return (tmStrings.getString("ERRME")+e.getMessage());
      }
      catch (IOException e)
      {
         return (tmStrings.getString("ERRIO")+e.getMessage());
      }
      catch (SecurityException e)
      {
         return (tmStrings.getString("ERRSE")+e.getMessage());
      }

      if (tmURL == null)
         return null;

      tmHTTP = new TrivantisHttp(tmURL);
      prop = new java.util.Properties();
      // Property keys are unique, so two variables that map to the same submit name, such as varA
      // and A, send only the value put last.
      for (int i = 0; i < numVariables; i++)
         prop.put(getVariableSubmitName(i),
            getVariableSubmitValue(i));

      try
      {
          httpResponse = tmHTTP.sendPostMessage(prop,bDebugHTTPComm);
      }
      catch (IOException e)
      {
        if (bDebugHTTPComm)
          System.out.println(e.getMessage());
        return (tmStrings.getString("ERRIO")+e.getMessage());
      }
      catch (SecurityException e)
      {
        if (bDebugHTTPComm)
           System.out.println(e.getMessage());
        return (tmStrings.getString("ERRSE")+e.getMessage());
      }

      // Process results from server
      try
      {
        // The reply body is collected only for the debug output and does not affect the return
        // value.
        BufferedReader inReader = new BufferedReader(
           new InputStreamReader (httpResponse));
        java.lang.String tempStr = "";
        java.lang.String inBuffer = inReader.readLine();
        while (inBuffer != null)
        {
           tempStr += inBuffer + newline;
           inBuffer = inReader.readLine();
        }
        if (bDebugHTTPComm)
        {
           System.out.println ("Submit Response: " + tempStr);
        }
      }
      catch (IOException e)
      {
        if (bDebugHTTPComm)
           System.out.println(e.getMessage());
      }
      catch (SecurityException e)
      {
        if (bDebugHTTPComm)
           System.out.println(e.getMessage());
        return (tmStrings.getString("ERRSE")+e.getMessage());
      }
      return null;
   }

   /**
    * Posts, or with bGetData sends as a GET, the flagged form elements and optionally all
    * variables. Returns null on success or a localized error text; the joined reply lines are kept
    * for getSubmitFormResponse.
    */
   public java.lang.String submitForm(java.lang.String url,
                                      boolean includeVars,
                                      boolean bGetData)
   {
      TrivantisHttp tmHTTP = null;
      java.util.Properties prop = null;
      java.io.InputStream httpResponse = null;
      java.lang.String newline = "\r\n";
      java.net.URL tmURL;
      java.lang.String useURL = url;

      if (bDebugHTTPComm)
         System.out.println ("submitForm");
      try
      {
         java.lang.String tempStr;
         if (useURL.length() > 4)
            tempStr = useURL.substring(0,4);
         else
            tempStr = useURL;
         if (!tempStr.equalsIgnoreCase("http"))
         {
            java.net.URL docURL = getCodeBase();
            if (useURL.charAt(0) == '/')
               useURL = docURL.getProtocol() + "://" + docURL.getHost() + useURL;
            else
               useURL = docURL.toExternalForm() + useURL;
         }
         if (bDebugHTTPComm)
            System.out.println ("Submitting to "+useURL);

         tmURL = new java.net.URL(useURL);
      }
      catch (java.net.MalformedURLException e)
      {
         return (tmStrings.getString("ERRMU")+useURL);
      }

      if (tmURL == null)
         return null;

      tmHTTP = new TrivantisHttp(tmURL);
      prop = new java.util.Properties();
      // Every element's flag is cleared while the request is built, before it is sent, so each
      // change is included in one send only.
      for (int i = 0; i < numFormElements; i++)
      {
        if ((arrFormElements[i].bFlag) == true)
          prop.put(getFormElementSubmitName(i),
             getFormElementSubmitValue(i));
        arrFormElements[i].bFlag = false;
      }
      // Variables are added after the form elements, so a variable whose submit name equals an
      // element name replaces that element's value.
      if (includeVars == true)
      {
        for (int i = 0; i < numVariables; i++)
           prop.put(getVariableSubmitName(i),
              getVariableSubmitValue(i));
      }

      try
      {
         if (bGetData)
             httpResponse = tmHTTP.sendGetMessage(prop, bDebugHTTPComm );
         else
             httpResponse = tmHTTP.sendPostMessage(prop,bDebugHTTPComm);
      }
      catch (IOException e)
      {
        if (bDebugHTTPComm)
          System.out.println(e.getMessage());
        return (tmStrings.getString("ERRIO")+e.getMessage());
      }
      catch (SecurityException e)
      {
        if (bDebugHTTPComm)
           System.out.println(e.getMessage());
        return (tmStrings.getString("ERRSE")+e.getMessage());
      }

      // Process results from server
      try
      {
        BufferedReader inReader = new BufferedReader(
           new InputStreamReader (httpResponse));
        java.lang.String inBuffer = inReader.readLine();
        // Lines are concatenated without separators, so a two-line reply a and b is stored as ab.
        strFormSubmitResponse = "";
        while (inBuffer != null)
        {
           if (bDebugHTTPComm)
              System.out.println(inBuffer);
           strFormSubmitResponse += inBuffer;
           inBuffer = inReader.readLine();
        }
        inReader.close();
        if (bDebugHTTPComm)
        {
           System.out.println ("Submit Response: " + strFormSubmitResponse);
        }
      }
      catch (IOException e)
      {
        if (bDebugHTTPComm)
           System.out.println(e.getMessage());
      }
      catch (SecurityException e)
      {
        if (bDebugHTTPComm)
           System.out.println(e.getMessage());
        return (tmStrings.getString("ERRSE")+e.getMessage());
      }
      return null;
   }

   public java.lang.String getSubmitFormResponse()
   {
      return strFormSubmitResponse;
   }

   /**
    * Builds the message body from the flagged form elements and, if asked, all variables, either
    * as name=value lines or as an XML list of variable entries, then mails it. Returns null on
    * success or a localized error text.
    */
   public java.lang.String emailForm(java.lang.String toaddr,
                                     java.lang.String subject,
                                     boolean includeVars,
                                     boolean xmlFormat)
   {
      java.lang.StringBuffer varsBuff = new java.lang.StringBuffer();
      java.lang.String newline = "\r\n";
      boolean bRC = true;
      java.lang.String errorString = null;

      if (bDebugHTTPComm) {
        System.out.println ("Emailing to "+toaddr);
        System.out.println ("subject = "+subject);
      }

      if (xmlFormat == true)
      {
         varsBuff.append("<lectoravariables>");
         varsBuff.append(newline);
      }
      for (int i = 0; i < numFormElements; i++)
      {
         if ((arrFormElements[i].bFlag) == true)
         {
            java.lang.String newName = getFormElementSubmitName(i);
            java.lang.String newValue = getFormElementSubmitValue(i);
            if (xmlFormat == true)
            {
               varsBuff.append("\t<variable>"); varsBuff.append(newline);
               varsBuff.append("\t\t<variablename>"); varsBuff.append(newName);
               varsBuff.append("</variablename>"); varsBuff.append(newline);
               varsBuff.append("\t\t<variablevalue>"); varsBuff.append(newValue);
               varsBuff.append("</variablevalue>"); varsBuff.append(newline);
               varsBuff.append("\t</variable>"); varsBuff.append(newline);
            }
            else
            {
               varsBuff.append(newName);
               varsBuff.append("=");
               varsBuff.append(newValue);
               varsBuff.append(newline);
            }
         }
         // The flags of all elements are cleared, sent or not, so the next call includes only
         // elements changed after this one.
         arrFormElements[i].bFlag = false;
      }
      if (includeVars == true)
      {
         for (int i = 0; i < numVariables; i++)
         {
            java.lang.String newName = getVariableSubmitName(i);
            java.lang.String newValue = getVariableSubmitValue(i);
            if (xmlFormat == true)
            {
               varsBuff.append("\t<variable>"); varsBuff.append(newline);
               varsBuff.append("\t\t<variablename>"); varsBuff.append(newName);
               varsBuff.append("</variablename>"); varsBuff.append(newline);
               varsBuff.append("\t\t<variablevalue>"); varsBuff.append(newValue);
               varsBuff.append("</variablevalue>"); varsBuff.append(newline);
               varsBuff.append("\t</variable>"); varsBuff.append(newline);
            }
            else
            {
               varsBuff.append(newName);
               varsBuff.append("=");
               varsBuff.append(newValue);
               varsBuff.append(newline);
            }
         }
      }
      if (xmlFormat == true)
      {
         varsBuff.append("</lectoravariables>");
         varsBuff.append(newline);
      }

      try
      {
         java.lang.String temp = null;
         // A known student e-mail takes the place of toaddr as the first address argument; the
         // second argument is always toaddr.
         if (strAICCemail.length() > 0)
            temp = strAICCemail;
         else
            temp = toaddr;
         TextMessage lectMsg = new TextMessage(temp,toaddr,subject,varsBuff.toString(),tmStrings);
         lectMsg.send(getCodeBase().getHost(), bDebugHTTPComm);
      }
      catch (UnknownHostException e)
      {
         bRC = false;
         errorString = tmStrings.getString("ERRUH")+e.getMessage();
      }
      catch (MailException e)
      {
         bRC = false;
         errorString = tmStrings.getString("ERRME")+e.getMessage();
      }
      catch (IOException e)
      {
         bRC = false;
         errorString = tmStrings.getString("ERRIO")+e.getMessage();
      }
      catch (SecurityException e)
      {
         bRC = false;
         errorString = tmStrings.getString("ERRSE")+e.getMessage();
      }

      if (bDebugHTTPComm)
      {
        System.out.println ("Email Sent");
      }

      if (!bRC)
         return errorString;
      else
         return null;
   }

   //Page Manager Public Routines
   public boolean loadTest(java.lang.String strTestFileBinary,
      java.lang.String strTestFileName, java.lang.String strStartPage)
   {
      // Finds or creates the slot for the test, loads the file once, and decides whether the page
      // is an interaction question. Returns false only when no slot is available; a file that
      // failed to load still yields true.
      int testIdx = getTestIdx(strTestFileName,true);
      if (testIdx < 0)
         return false;
      if (arrTests[testIdx].bLoaded == false)
      {
         // The .bin suffix is added to the given binary name, and the file is read relative to the
         // page's own address.
         java.lang.String realFileName = strTestFileBinary+".bin";
         arrTests[testIdx].loadTestFile(getDocumentBase(),realFileName,tmStrings,bDebugMsg);
      }
      // The active question is reset on every call, so setVariable reports to a test only while
      // StartInteractions returned a question index for the current page.
      interactionsTestIdx = -1;
      if (arrTests[testIdx].bLoaded == true)
      {
         if ((bSCORM == true) && (bInteractions == true))
         {
            interactionsQuestionIdx = arrTests[testIdx].StartInteractions(strStartPage);
            if (interactionsQuestionIdx != -1)
               interactionsTestIdx = testIdx;
         }
         else if ((bAICC == true) && (bInteractions == true))
         {
            interactionsQuestionIdx = arrTests[testIdx].StartInteractions(strStartPage);
            if (interactionsQuestionIdx != -1)
               interactionsTestIdx = testIdx;
         }
      }
      return true;
   }

   /**
    * Creates the slot if it does not exist yet, then lets the test clear its own state; returns
    * false only when the test table is full.
    */
   public boolean ResetTest(java.lang.String strTestFileName)
   {
      int testIdx = getTestIdx(strTestFileName,true);
      if (testIdx < 0)
         return false;
      arrTests[testIdx].ResetTest((bDebugVarRead || bDebugVarWrite));
      return true;
   }

   /**
    * Looks a test up by file name, ignoring case. With doAdd a missing test gets a new, not yet
    * loaded WebTest appended; -1 means not found without doAdd, or no free slot.
    */
   protected int getTestIdx(java.lang.String strTestFileName, boolean doAdd)
   {
      int i;
      for (i = 0; i < numTests; i++)
         if (arrTests[i].strTestFileName.equalsIgnoreCase(strTestFileName))
            return i;
      if (doAdd == false)
         return -1;
      if (numTests < maxNumTests)
      {
        arrTests[numTests] =  new WebTest();
        arrTests[numTests].strTestFileName = strTestFileName;
        numTests++;
        return numTests-1;
      }
      else
        System.out.println ("Exceeded Maximum Number of Supported Tests");
      return -1;
   }

   /**
    * Remaining time is the limit in minutes times 60000, minus the running interval since
    * startTestTimer and the time banked by stopTestTimer; null means no time is left or the test
    * is not loaded.
    */
   public java.lang.String getRemainingTime(java.lang.String strTestFileName,
      boolean bAutoSubmit, boolean bJumpForward, boolean bJumpBack,
      boolean bJumpQuest)
   {
      int testIdx = getTestIdx(strTestFileName,false);
      long tempTime = 0;
      long addTime = 0;
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return null;
      if (arrTests[testIdx].lStartTime > 0) {
          Date curtime = new Date();
          addTime = curtime.getTime() - arrTests[testIdx].lStartTime;
      }
      tempTime = (arrTests[testIdx].iTestTime*60000L)-addTime-arrTests[testIdx].lElapsedTime;
      if (tempTime > 0)
      {
         // lZerotime turns the duration into a clock time for formatting. Example: 25 minutes left
         // is 1,500,000 ms, printed as 00:25:00; the leading zero is dropped to give 0:25, then a
         // space and the seconds are appended, giving 0:25 00. With 10 hours left the result is
         // 10:00 00.
         java.lang.String timeStr = new Time(tempTime+lZerotime).toString();
         java.lang.String tempStr;
         if (timeStr.charAt(0) != '0')
            tempStr = timeStr.substring(0,5);
         else
            tempStr = timeStr.substring(1,5);
         tempStr += " "+timeStr.substring(6);
         return tempStr;
      }
      else
         return null;
   }

   /**
    * Starts timing only when not already running, so repeated calls keep the first start time.
    */
   public void startTestTimer(java.lang.String strTestFileName)
   {
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return;
      if (arrTests[testIdx].lStartTime == 0) {
          Date curtime = new Date();
          arrTests[testIdx].lStartTime = curtime.getTime();
      }
   }

   /**
    * Banks the interval since startTestTimer into lElapsedTime and marks the timer stopped, so
    * start and stop can alternate to pause the test clock.
    */
   public void stopTestTimer(java.lang.String strTestFileName)
   {
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return;
      if (arrTests[testIdx].lStartTime > 0) {
          Date curtime = new Date();
          arrTests[testIdx].lElapsedTime += (curtime.getTime() - arrTests[testIdx].lStartTime);
          arrTests[testIdx].lStartTime = 0;
      }
   }

   /**
    * Returns an empty string for a missing or unloaded test; otherwise the test chooses the page.
    */
   public java.lang.String getRandomPageNumber(java.lang.String strTestFileName,
      java.lang.String pageNum)
   {
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return ("");
      return (arrTests[testIdx].getRandomPageNumber(pageNum));
   }

   //Get Random Page Number from a Specific Section
   public java.lang.String getRandomSectPageNumber(java.lang.String strTestFileName,
      int num, java.lang.String pageNum)
   {
      // Same rule as getRandomPageNumber, limited to the given section number.
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return ("");
      return (arrTests[testIdx].getRandomSectPageNumber(num,pageNum));
   }

   //Get Previous Test Page
   public java.lang.String getPrevTestPage(java.lang.String strTestFile,
      java.lang.String pageNum)
   {
      // Returns the page before pageNum. When the test has no earlier page, the test is graded and
      // processed and that result is returned. A #name result is replaced by the last page of that
      // test when it is loaded; otherwise the #name text is returned unchanged.
      int testIdx = getTestIdx(strTestFile,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return null;
      java.lang.String tempStr = arrTests[testIdx].getPrevTestPage(pageNum);
      if (tempStr == null)
          return (processTest(strTestFile));
      if (tempStr.indexOf('#') == 0)
      {
         java.lang.String newTestFile = tempStr.substring(1);
         testIdx = getTestIdx(newTestFile,false);
         if ((testIdx >= 0) && (arrTests[testIdx].bLoaded == true)) {
            int numPages = arrTests[testIdx].iNumPages-1;
            tempStr = arrTests[testIdx].arrTestPages[numPages].strPageName;
         }
      }
      return tempStr;
   }

   //Get Next Test Page
   public java.lang.String getNextTestPage(java.lang.String strTestFileName,
      java.lang.String pageNum)
   {
      // A #name result means the sequence continues in another test file; the lookup restarts
      // there with an empty page name, and chained files are followed recursively.
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return null;
      java.lang.String tempStr = arrTests[testIdx].getNextTestPage(pageNum);
      if (tempStr == null)
        return (null);
      if (tempStr.indexOf('#') == 0)
        return (getNextTestPage(tempStr.substring(1),""));
      return (tempStr);
   }

   //Get Random Test Page
   public java.lang.String getRandomPage(java.lang.String strTestFileName,
      java.lang.String pageNum)
   {
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return null;
      return (arrTests[testIdx].getRandomPage(pageNum));
   }

   //Cancel Test 
   public java.lang.String cancelTest(java.lang.String strTestFileName)
   {
      // Cancelling leads to the test's fail page; a #name fail page is resolved to a page of that
      // test through getNextTestPage.
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return null;
      java.lang.String tempStr = arrTests[testIdx].strFailPage;
      if (tempStr.indexOf('#') == 0)
        return (getNextTestPage(tempStr.substring(1),""));
      return (tempStr);
   }

   //Grade the test and process the result
   public java.lang.String processTest(java.lang.String strTestFileName)
   {
      // Stops the timer and grades first, then produces the result page. With threads, a worker
      // starts only when none is running for this test and null is returned at once, so the caller
      // polls getProcessTestResult; without threads the result is returned directly.
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return null;
      stopTestTimer(strTestFileName);
      // Clearing the previous result lets a polling caller tell a finished worker from an
      // unfinished one.
      arrTests[testIdx].strTestResult = null;
      arrTests[testIdx].GradeTest(arrVariables,numVariables,(bDebugVarRead || bDebugVarWrite));
      if (bUseThreads == true)
      {
         if (arrTests[testIdx].testThread == null)
         {
            arrTests[testIdx].testThread = new Thread(this,strTestFileName);
            arrTests[testIdx].testThread.start();
         }
         return null;
      }
      else
      {
         ProcessTestWorker(testIdx);
         return arrTests[testIdx].strTestResult;
      }
   }

   public java.lang.String getProcessTestResult(java.lang.String strTestFileName)
   {
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return null;
      return (arrTests[testIdx].strTestResult);
   }

   /**
    * Returns the server reply the test stored during processing, or null for a missing or unloaded
    * test.
    */
   public java.lang.String getProcessTestResponse(java.lang.String strTestFileName)
   {
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return null;
      return (arrTests[testIdx].strTestSubmitResponse);
   }
   
   //Grade Test
   public java.lang.String GetTestScore(java.lang.String strTestFileName)
   {
      // Grades and stores the pass or fail page as the test result by the same rule as
      // GetIfTestPassed, so a score of -1 or a test that is not auto-graded leads to the pass
      // page. A missing test scores 0.
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return "0";
      int testScore = arrTests[testIdx].GradeTest(arrVariables,numVariables,(bDebugVarRead || bDebugVarWrite));
      if ((arrTests[testIdx].bAutoGrade == true) && (testScore < arrTests[testIdx].iPassingGrade) && (testScore != -1))
         arrTests[testIdx].strTestResult = arrTests[testIdx].strFailPage;
      else
         arrTests[testIdx].strTestResult = arrTests[testIdx].strPassPage;
      return String.valueOf(testScore);
   }

   //Grade Test Section
   public java.lang.String GetTestSectionScore(java.lang.String strTestFileName, int sectionNumber)
   {
      // A missing or unloaded test scores 0; otherwise the test grades only the given section.
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return "0";
      return String.valueOf(arrTests[testIdx].GradeTestSection(arrVariables,numVariables,sectionNumber,(bDebugVarRead || bDebugVarWrite)));
   }

   //Get Test Question List
   public java.lang.String GetQuestionList(java.lang.String strTestFileName)
   {
      // A missing or unloaded test yields 0; otherwise the test's own question list is returned as
      // text.
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return "0";
      return String.valueOf(arrTests[testIdx].getQuestionList());
   }

   //Grade Question
   public java.lang.String GetQuestionScore(java.lang.String strTestFileName, java.lang.String strQuestName)
   {
      // Return codes: -1 when the test is missing or not loaded, -3 when no variable holds the
      // answer, -2 when the answer is empty after marker unwrapping; otherwise the test scores the
      // answer.
      int testIdx = getTestIdx(strTestFileName,false);
      if ((testIdx < 0) || (arrTests[testIdx].bLoaded == false))
         return "-1";
      int i = findVariable(strQuestName);
      if (i >= 0)
      {
         java.lang.String varValue = getVariableSubmitValue(i);
         if (varValue.length() > 0)
             return String.valueOf(arrTests[testIdx].GetQuestionScore(strQuestName,varValue));
         else
             return "-2";
      }
      else
         return "-3";
   }

   //AICC Communication Specific Stuff
   //Reading an AICC Startup String
   public void setAICCParm(java.lang.String theData)
   {
      String keyName = null;
      String inPart = null;
      int endOfRecord;
      int i;
      Date curtime = new Date();

      if (bDebugLMSComm)
      {
         System.out.println("Parsing Startup Parm ["+theData+"]");
      }

      // Used for timing
      startTime = curtime.getTime();

      i = theData.indexOf('=');
      while(i >= 0) {
         keyName = theData.substring(0,i);
         // The & is searched in the whole remaining text, so a pair's value ends at the next &, or
         // runs to the end when none follows the =.
         endOfRecord = theData.indexOf('&');
         if(endOfRecord > i) {
           inPart = theData.substring((i + 1), endOfRecord);
         } else {
            inPart = theData.substring(i+1);
         }

         if(keyName.equalsIgnoreCase("aicc_sid")) {
            // Decoding is tried as UTF-8, then US_ASCII, then the raw text is kept: an unsupported
            // charset moves on to the next try, while any other exception, such as a malformed %
            // escape, keeps the undecoded text at once.
            for (int loop = 0;loop < 3;loop++)
            {
              try
              {
                 if (loop == 0)
                    strAICCsid = java.net.URLDecoder.decode(inPart,"UTF-8");
                 else if (loop == 1)
                    strAICCsid = java.net.URLDecoder.decode(inPart,"US_ASCII");
                 else
                   strAICCsid = inPart;
                 break;
              }
              catch (java.io.UnsupportedEncodingException e)
              {
                 if (loop == 2)
                    strAICCsid = inPart;
              }
              catch (java.lang.Exception e2)
              {
                 strAICCsid = inPart;
                 break;
              }
           }
         } else {
            if(keyName.equalsIgnoreCase("aicc_url")) {
              java.lang.String tempStr = null;
              for (int loop = 0;loop < 3;loop++)
              {
                 try
                 {
                    if (loop == 0)
                       tempStr = java.net.URLDecoder.decode(inPart,"UTF-8");
                    else if (loop == 1)
                       tempStr = java.net.URLDecoder.decode(inPart,"US_ASCII");
                    else
                      tempStr = inPart;
                    break;
                 }
                 catch (java.io.UnsupportedEncodingException e)
                 {
                    if (loop == 2)
                       tempStr = inPart;
                 }
                 catch (java.lang.Exception e2)
                 {
                    tempStr = inPart;
                    break;
                 }
              }
              java.lang.String urlPrefix = tempStr.substring(0,7);
              if (bDebugLMSComm)
              {
                 System.out.println("Decoded Url String ["+tempStr+"]");
              }
              if ((urlPrefix.equalsIgnoreCase("http://")) ||
                  (urlPrefix.equalsIgnoreCase("https:/")) || tempStr.equalsIgnoreCase("unknown"))
              {
                 strAICCurl = "";
              }
              else
              {
                 strAICCurl = "http://";
              }
              for (int j = 0; j < 3; j++)
              {
                 try
                 {
                    if (j == 0)
                       strAICCurl += java.net.URLDecoder.decode(inPart,"UTF-8");
                    else if (j == 1)
                       strAICCurl += java.net.URLDecoder.decode(inPart,"US_ASCII");
                    else
                      strAICCurl += inPart;
                    break;
                 }
                 catch (java.io.UnsupportedEncodingException e)
                 {
                    if (j == 2)
                       strAICCurl += inPart;
                 }
                 catch (java.lang.Exception e2)
                 {
                    strAICCurl += inPart;
                    break;
                 }
              }
              if (bDebugLMSComm)
              {
                System.out.println("AICC Url ["+strAICCurl+"]");
              }
            }
         }

         // Advances past the & to the next pair; without one the loop ends.
         if (endOfRecord >= 0) {
            theData = theData.substring(endOfRecord+1);
            i = theData.indexOf('=');
         }
         else
            i = -1;
      }
   }

   //Send an AICC Request ... Internal Use Only
   protected void sendRequest(java.lang.String data, java.lang.String aiccData)
   {
      // Sends one AICC command as an HTTP POST with command, version, session_id and optional
      // aicc_data fields, and for GetParam parses the reply into the session fields and variables.
      // Requests are dropped while exited or suspended, and errors are shown in modal boxes
      // instead of being returned.
      java.net.URL tmURL = null;
      TrivantisHttp tmHTTP = null;
      String useURL = strAICCurl;

      if(strAICCurl.equalsIgnoreCase("unknown")) {
         
         String tmpLMSUnknown = tmStrings.getString("ERRAICC");
         System.out.println(tmpLMSUnknown);
         showMLMB(tmpLMSUnknown,null);
         return;
      }

      // With a redirector the post goes there, and aicc_loc tells it the LMS address from the
      // startup string.
      if (strRedirURL != null)
        useURL = strRedirURL;

      if (bDebugLMSComm) {
        if (bExited)
          System.out.println("Already exited - ignoring ["+data+"] to ["+useURL+"]");
        else if (bSuspended)
          System.out.println("Suspended - ignoring ["+data+"] to ["+useURL+"]");
        else
          System.out.println("Sending ["+data+"] to ["+useURL+"]");
        if ((aiccData != null) && (aiccData.length() > 0))
          System.out.println(aiccData);
        System.out.println("***end of data***");
      }
      if (bExited || bSuspended)
        return;

      // Records the last command; only commands that pass the exited and suspended checks are
      // recorded.
      strAICCcmd = data;

      try {
         tmURL = new java.net.URL(useURL);
      } catch (java.net.MalformedURLException e) {
        
         showMB(tmStrings.getString("ERRMU")+useURL,null);
         return;
      }

      if (tmURL == null) 
         return;
      
      tmHTTP = new TrivantisHttp(tmURL);
      java.util.Properties prop = new java.util.Properties();
      int commandfound = 0;

      // LMS location
      if (strRedirURL != null)
         prop.put("aicc_loc",strAICCurl);

      // AICC command
      prop.put("command",data);
      
      // AICC version
      prop.put("version", strAICCversion);

      // Session id
      prop.put("session_id", strAICCsid);

      // Send data (if necessary)
      if (aiccData != null)
         prop.put("aicc_data",aiccData);     

      java.io.InputStream httpResponse;

      try {
          httpResponse = tmHTTP.sendPostMessage(prop,bDebugLMSComm);

        // Reading the response
        BufferedReader inReader = new BufferedReader( new InputStreamReader(httpResponse));
        java.lang.String inBuffer = "";
        java.lang.String upBuffer = "";   
        boolean inCore = false;
        boolean inEvaluation = false;
        boolean inCoreVendor = false;
        boolean inCoreLesson = false;
        boolean inObjectiveStatus = false;

        // The GetParam reply is read like an INI file, where a section header selects where the
        // following lines go. [CORE] is recognised anywhere in a line and in any case, the other
        // known headers only as the whole line, and any other line containing [ starts a section
        // that is ignored.
        if (data.equalsIgnoreCase("GetParam"))  {
           while (true)
           {
              inBuffer = inReader.readLine();
              if (inBuffer == null)
                 break;
              upBuffer = inBuffer.toUpperCase();
              if (bDebugLMSComm)
              {
                System.out.println("Read [" + inBuffer + "]");
              }
              if (upBuffer.indexOf("[CORE]") >= 0) {
                 inCore = true;
                 inCoreLesson = false;
                 inCoreVendor = false;
                 inEvaluation = false;
                 inObjectiveStatus = false;
              } else {
                 if (inBuffer.equalsIgnoreCase("[CORE_LESSON]")) {
                    inCoreLesson = true;
                    inCoreVendor = false;
                    inEvaluation = false;
                    inObjectiveStatus = false;
                    inCore = false;
                    strCoreLesson = "";
                 } else {
                    if (inBuffer.equalsIgnoreCase("[CORE_VENDOR]")) {
                       inCoreLesson = false;
                       inCoreVendor = true;
                       inEvaluation = false;
                       inObjectiveStatus = false;
                       inCore = false;
                       strCoreVendor = "";
                    } else {
                       if (inBuffer.equalsIgnoreCase("[EVALUATION]")) {
                          inCoreLesson = false;
                          inCoreVendor = false;
                          inEvaluation = true;
                          inObjectiveStatus = false;
                          inCore = false;
                          strEvaluation = "";
                       } else {
                          if (inBuffer.equalsIgnoreCase("[OBJECTIVE_STATUS]")) {
                             inCoreLesson = false;
                             inCoreVendor = false;
                             inEvaluation = false;
                             inObjectiveStatus = true;
                             inCore = false;
                             strObjectiveStatus = "";
                          } else {
                             if (inBuffer.indexOf('[') >= 0) {
                                inCoreLesson = false;
                                inCoreVendor = false;
                                inEvaluation = false;
                                inObjectiveStatus = false;
                                inCore = false;
                                if (bDebugLMSComm)
                                {
                                  System.out.println("Unrecognized Section " + inBuffer + " Skipping ...");
                                }
                             } else  {
                                // Each [CORE_LESSON] line is kept in strCoreLesson, and every
                                // key=value pair also becomes a variable, persisted when new, so
                                // values the page saved earlier come back as variables;
                                // exitAUReturnURL is skipped.
                                if (inCoreLesson == true) {
                                   if (strCoreLesson.length() > 0)
                                      strCoreLesson += "\r\n";
                                   strCoreLesson += inBuffer;
                                   int equIdx = inBuffer.indexOf('=');
                                   if (equIdx >= 0)
                                   {
                                      java.lang.String varName = inBuffer.substring(0,equIdx).trim();
                                      if (bDebugLMSComm)
                                      {
                                         System.out.println("Token ["+varName+"] in CoreLesson");
                                      }
                                      java.lang.String varValue = "";
                                      if (equIdx < (inBuffer.length()-1))
                                         varValue = inBuffer.substring(equIdx+1).trim();
                                      if (bDebugLMSComm)
                                      {
                                         System.out.println("Value ["+varValue+"] in CoreLesson");
                                      }
                                      if (varName.equalsIgnoreCase("exitAUReturnURL") == false)
                                         setVariable(varName,varValue,"365");
                                   }
                                } else {
                                   if (inCoreVendor == true) {
                                      if (strCoreVendor.length() > 0)
                                         strCoreVendor += "\r\n";
                                      strCoreVendor += inBuffer;
                                   } else {
                                      if (inEvaluation == true) {
                                         if (strEvaluation.length() > 0)
                                            strEvaluation += "\r\n";
                                         strEvaluation += inBuffer;
                                         int equIdx = inBuffer.indexOf('=');
                                         if (equIdx >= 0)
                                         {
                                            java.lang.String varName = inBuffer.substring(0,equIdx).trim();
                                            if (bDebugLMSComm)
                                            {
                                               System.out.println("Token ["+varName+"] in Evaluation");
                                            }
                                            java.lang.String varValue = "";
                                            if (equIdx < (inBuffer.length()-1))
                                               varValue = inBuffer.substring(equIdx+1).trim();
                                            if (bDebugLMSComm)
                                            {
                                               System.out.println("Value ["+varValue+"] in Evaluation");
                                            }
                                            // From [EVALUATION] only COURSE_ID and LESSON_ID are
                                            // taken, as non-persisted variables; COURSE_ID also
                                            // becomes the course id passed to tests.
                                            if (varName.equalsIgnoreCase("COURSE_ID"))
                                            {
                                               strAICCcourseid = varValue;
                                               setVariable(varName,varValue,null);
                                            }
                                            else if (varName.equalsIgnoreCase("LESSON_ID"))
                                            {
                                               setVariable(varName,varValue,null);
                                            }
                                         }
                                      } else {
                                         if (inObjectiveStatus == true) {
                                            if (strObjectiveStatus.length() > 0)
                                               strObjectiveStatus += "\r\n";
                                            strObjectiveStatus += inBuffer;
                                         } else {
                                            if (inCore == true) {
                                              int equIdx = inBuffer.indexOf('=');
                                              if (equIdx >= 0) {
                                                 java.lang.String varName = inBuffer.substring(0,equIdx).trim();
                                                 java.lang.String varValue = "";
                                                 if (equIdx < (inBuffer.length()-1))
                                                    varValue = inBuffer.substring(equIdx+1).trim();
                                                 boolean setVal = false;
                                                 // ERROR and ERROR_TEXT only update the fields
                                                 // GetParam returns; the other recognised [CORE] keys
                                                 // also become variables through setVal.
                                                 if (varName.equalsIgnoreCase("ERROR")) {
                                                    strAICCerror = varValue;
                                                 } else {
                                                    if (varName.equalsIgnoreCase("ERROR_TEXT")) {
                                                       strAICCerrortext = varValue;
                                                    } else {
                                                       if (varName.equalsIgnoreCase("STUDENT_ID")) {
                                                          strAICCstudentid = varValue;
                                                          setVal = true;
                                                       } else {
                                                          if (varName.equalsIgnoreCase("STUDENT_NAME")) {
                                                             strAICCstudentname = varValue;
                                                             setVal = true;
                                                          } else {
                                                             if (varName.equalsIgnoreCase("LESSON_LOCATION")) {
                                                                // A lesson location is accepted only when it ends in
                                                                // .html, .asp or .jsp; otherwise the stored location
                                                                // stays as it was and may be filled from
                                                                // strDefaultLocation after the reply.
                                                                if  (varValue.endsWith(".html") || varValue.endsWith(".asp") || varValue.endsWith(".jsp"))
                                                                {
                                                                   strAICClessonlocation = varValue;
                                                                   setVal = true;
                                                                }
                                                             } else {
                                                                if (varName.equalsIgnoreCase("LESSON_STATUS")) {
                                                                   strAICClessonstatus = varValue;
                                                                   setVal = true;
                                                                } else {
                                                                   if (varName.equalsIgnoreCase("CREDIT")) {
                                                                      strAICCcredit = varValue;
                                                                      setVal = true;
                                                                   } else {
                                                                      if (varName.equalsIgnoreCase("SCORE")) {
                                                                         strAICCscore = varValue;
                                                                         setVal = true;
                                                                      } else {
                                                                         if (varName.equalsIgnoreCase("TIME")) {
                                                                            // Fractions are dropped before parsing, so
                                                                            // 00:10:30.25 becomes 00:10:30. lPassedtime is set
                                                                            // to the same value, which makes the time PutParam
                                                                            // reports count only this session.
                                                                            int decIdx = varValue.indexOf('.');
                                                                            if (decIdx >= 0)
                                                                              strAICCtime = varValue.substring(0, decIdx);
                                                                            else
                                                                              strAICCtime = varValue;
                                                                            lAICCtime = Time.valueOf(strAICCtime).getTime();
                                                                            lPassedtime = lAICCtime;
                                                                            setVal = true;
                                                                         }
                                                                      }
                                                                   }
                                                                }
                                                             }
                                                          }
                                                       }
                                                    }
                                                 }
                                                 if (setVal)
                                                    setVariable(varName,varValue,null);
                                              }
                                           } else {
                                             if (bDebugLMSComm)
                                             {
                                               System.out.println("Skipping ... [" + inBuffer + "]");
                                             }
                                           }
                                         }
                                      }
                                   }
                                }
                             }
                          }
                       }
                    }
                 }
              }
           }
        }
        inReader.close();
        // Runs after every completed request, not only GetParam: lastSend feeds the heartbeat
        // check in PutParam, and an empty lesson location is replaced by the page's default.
        lastSend = new java.util.Date().getTime();
        if ((strAICClessonlocation.length() == 0) && (strDefaultLocation.length() > 0))
        {
           strAICClessonlocation = strDefaultLocation;
           setVariable("LESSON_LOCATION",strDefaultLocation,null);
        }
      } catch ( IOException e) {
        
         showMB(tmStrings.getString("ERRIO")+e.getMessage(),null);
      } catch ( SecurityException e) {
         showMLMB(tmStrings.getString("ERRSE")+e.getMessage(),null);
      }
   }

   //Getting a Standard SSI Variable
   public java.lang.String GetParam(java.lang.String varName)
   {
     //Never Sent Data Yet ... Never Do This Again
     if(bFirstGet)  {
        // The first call, whatever name it asks for, fetches the whole LMS data set; later calls
        // are answered from the cached fields without another request.
        sendRequest("GetParam",null);
        bFirstGet = false;
     }
     // Unknown names, and a null name, return the current AICC error value.
     java.lang.String gpResult = strAICCerror;
     if(varName != null)  {
        if(varName.equalsIgnoreCase("ERROR"))  {
           gpResult = strAICCerror;
        }
        else if(varName.equalsIgnoreCase("ERROR_TEXT"))  {
           gpResult = strAICCerrortext;
        }
        else if(varName.equalsIgnoreCase("STUDENT_ID"))  {
           gpResult = strAICCstudentid;
        }
        else if(varName.equalsIgnoreCase("STUDENT_NAME"))  {
           gpResult = strAICCstudentname;
        }
        else if(varName.equalsIgnoreCase("LESSON_LOCATION"))  {
           gpResult = strAICClessonlocation;
        }
        else if(varName.equalsIgnoreCase("LESSON_STATUS"))  {
           gpResult = strAICClessonstatus;
        }
        else if(varName.equalsIgnoreCase("CREDIT"))  {
           gpResult = strAICCcredit;
        }
        else if(varName.equalsIgnoreCase("SCORE"))  {
           gpResult = strAICCscore;
        }
        else if(varName.equalsIgnoreCase("TIME"))  {
           gpResult = strAICCtime;
        }
        else if(varName.equalsIgnoreCase("COURSE_ID"))  {
           gpResult = strAICCcourseid;
        }
        else if(varName.equalsIgnoreCase("[CORE_LESSON]"))  {
           gpResult = strCoreLesson;
        }
        else if(varName.equalsIgnoreCase("[CORE_VENDOR]"))  {
           gpResult = strCoreVendor;
        }
        else if(varName.equalsIgnoreCase("[EVALUATION]"))  {
           gpResult = strEvaluation;
        }
        else if(varName.equalsIgnoreCase("[OBJECTIVE_STATUS]"))  {
           gpResult = strObjectiveStatus;
        }
     }
     if (bDebugLMSComm)
     {
       System.out.println("returning ["+gpResult+"] for ["+varName+"]");
     }
     return (gpResult);
   }

   //Send Data to the AICC LMS
   public void PutParam(java.lang.String section, java.lang.String data) {
      // Builds and sends an AICC PutParam. The four known non-core sections are cached and sent
      // after the [CORE] block. [CORE] data, and any unknown section sent as given, are scanned
      // for name=value lines that update the session fields and variables; missing time,
      // lesson_location, score and lesson_status are then filled from the cached state.
      boolean bVal = false;
      int bTime = 0;
      int bStat = 0;
      int bScor = 0;
      int bLocat = 0;
      int bCmt = 0;
      boolean bCoreLesson = false;
      StringBuffer theCore = new StringBuffer("[CORE]");
      StringBuffer sectionData = new StringBuffer();
      
      // Writing [CORE_LESSON] caches the page's text as strCoreLesson and suppresses the automatic
      // persistence block for this message.
      if(section.equalsIgnoreCase("[CORE_LESSON]")) {
         strCoreLesson = data;
         sectionData.append(section.toString() + "\r\n" + data.toString());
         bCoreLesson = true;
      } else {
         if(section.equalsIgnoreCase("[CORE_VENDOR]")) {
            strCoreVendor = data;
            sectionData.append(section.toString() + "\r\n" + data.toString());
         } else {
            if(section.equalsIgnoreCase("[EVALUATION]")) {
               strEvaluation = data;
               sectionData.append(section.toString() + "\r\n" + data.toString());
            } else {
               if(section.equalsIgnoreCase("[OBJECTIVE_STATUS]")) {
                  strObjectiveStatus = data;
                  sectionData.append(section.toString() + "\r\n" + data.toString());
               } else {
                  if(section.equalsIgnoreCase("[CORE]")) {
                     theCore.append("\r\n" + data);
                  } else {
                     sectionData.append(section.toString() + "\r\n" + data.toString());
                  }
                  bVal = true;
                  int equIdx = data.indexOf('=');
                  // Pairs are separated by CRLF. Example: lesson_status=passed, CRLF, score=80
                  // sets bStat and bScor, so neither default is added later; each pair is also
                  // stored as a variable once data has moved past it.
                  while(equIdx >= 0) {
                     java.lang.String varName = data.substring(0,equIdx);
                     int crlfIdx = data.indexOf("\r\n");
                     java.lang.String varValue = "";
                     if (crlfIdx > equIdx)
                        varValue = data.substring(equIdx+1,crlfIdx);
                     else
                        varValue = data.substring(equIdx+1);
                     if(varName.equalsIgnoreCase("STUDENT_ID")) {
                        strAICCstudentid = varValue;
                     } else {
                        if(varName.equalsIgnoreCase("STUDENT_NAME")) {
                           strAICCstudentname = varValue;
                        } else {
                           if(varName.equalsIgnoreCase("LESSON_LOCATION")) {
                              // Only page-like locations replace the stored one, and ~~~null~~~
                              // clears both it and the default; either way bLocat records that the
                              // page sent a location, and bSendLessonLocation keeps it pending
                              // until a send happens.
                              if (varValue.endsWith(".html") ||
                                  varValue.endsWith(".asp") ||
                                  varValue.endsWith(".jsp"))
                                 strAICClessonlocation = varValue;
                              else if (varValue.equalsIgnoreCase("~~~null~~~"))
                              {
                                 strAICClessonlocation = "";
                                 strDefaultLocation = "";
                              }
                              bLocat = 1;
                              bSendLessonLocation = true;
                           } else {
                              if(varName.equalsIgnoreCase("LESSON_STATUS")) {
                                 strAICClessonstatus = varValue;
                                 bStat = 1;
                              } else {
                                 if(varName.equalsIgnoreCase("CREDIT")) {
                                    strAICCcredit = varValue;
                                 } else {
                                    if(varName.equalsIgnoreCase("SCORE")) {
                                       strAICCscore = varValue;
                                       bScor = 1;
                                    } else {
                                       if(varName.equalsIgnoreCase("TIME")) {
                                          // An explicit time replaces the running total, and the
                                          // reported time is that total minus lPassedtime: with
                                          // 00:10:00 at load and a new total of 00:12:30 the
                                          // report is 00:02:30.
                                          int decIdx = varValue.indexOf('.');
                                          if (decIdx >= 0)
                                            strAICCtime = varValue.substring(0, decIdx);
                                          else
                                            strAICCtime = varValue;
                                          lAICCtime = Time.valueOf(strAICCtime).getTime();
                                          strAICCreporttime = new Time(lAICCtime - lPassedtime + lZerotime).toString();
                                          bTime = 1;
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                     // data is shortened past the CRLF before the next = is searched, so a value
                     // without a trailing CRLF ends the loop after its pair.
                     if (crlfIdx >= 0)
                     {
                        data = data.substring(crlfIdx+2);
                        equIdx = data.indexOf('=');
                     }
                     else
                        equIdx = -1;
                     setVariable(varName,varValue,null);
                  }
               }
            }
         }
      }
      // Without an explicit time, the time since startTime is added to lAICCtime and startTime
      // moves to now, so each interval is counted once. Example: 90 seconds since the last call
      // with no earlier total reports 00:01:30.
      if(bTime == 0) {
        Date curtime = new Date();
        long tempLong = curtime.getTime();
        long tempTotal = tempLong - startTime + lAICCtime;
        strAICCtime = new Time(tempTotal).toString();
        lAICCtime = tempTotal;
        startTime = tempLong;
        
        strAICCreporttime = new Time(lAICCtime - lPassedtime + lZerotime).toString();
        theCore.append("\r\ntime=" + strAICCreporttime);
      }
      if(bLocat == 0) {
        theCore.append("\r\nlesson_location=" + strAICClessonlocation);
      }
      if(bScor == 0) {
        theCore.append("\r\nscore=" + strAICCscore);
      }
      // An empty status or one starting with n is reported from the credit: browse when credit
      // starts with b, otherwise incomplete; any other status is sent unchanged.
      if(bStat == 0) {
        java.lang.String tempStr;
        if (strAICClessonstatus.length() > 0)
           tempStr = strAICClessonstatus.substring(0,1);
        else
           tempStr = "n";
        if (tempStr.equalsIgnoreCase("n"))  {
          if (strAICCcredit.length() > 0)
             tempStr = strAICCcredit.substring(0,1);
          else
             tempStr = "n";
          
          if (tempStr.equalsIgnoreCase("b"))
            strAICClessonstatus = "browse";
          else
            strAICClessonstatus = "incomplete";
        }
        theCore.append("\r\nlesson_status=" + strAICClessonstatus);
      }
      Date curtime = new Date();
      long sendTime = curtime.getTime();
      // A call that includes a lesson location is sent only once hbTime has passed since the last
      // request; other calls are sent at once. A held-back location stays pending through
      // bSendLessonLocation for stop and ExitAU; with the 300,000 ms default, a location update
      // two minutes after the previous send is held back.
      if ((bLocat == 0) || (lastSend + hbTime < sendTime)) {
        theCore.append("\r\n");
        theCore.append(sectionData);
        // Except when the page itself writes [CORE_LESSON], changed persisted variables ride along
        // in the same message as a [CORE_LESSON] block.
        if (bCoreLesson == false)
           saveAICCPersist(theCore);
        sendRequest("PutParam",theCore.toString());
        bSendLessonLocation = false;
      }
   }

   /**
    * With changes pending, writes every flagged variable except exitAUReturnURL as name=value
    * lines under [CORE_LESSON]. Given a buffer it appends to it for the caller to send; given null
    * it sends them itself through PutParam. Returns whether anything was pending, and it leaves
    * bPersistUpdated as it was.
    */
   protected boolean saveAICCPersist(java.lang.StringBuffer strOut)
   {
      if (bPersistUpdated)
      {
         java.lang.StringBuffer persistData = null;
         if (strOut == null)
            persistData = new java.lang.StringBuffer(1024);
         else
         {
            persistData = strOut;
            persistData.append("[CORE_LESSON]\r\n");
         }

         for (int i = 0; i < numVariables; i++)
         {
            if ((arrVariables[i].bFlag) == true)
            {
                if (arrVariables[i].strName.equalsIgnoreCase("exitAUReturnURL"))
                    continue;
                persistData.append(arrVariables[i].strName + "="
                                + arrVariables[i].strValue + "\r\n");
            }
         }

         if (strOut == null)
            PutParam("[CORE_LESSON]", persistData.toString());
         return true;
      }
      return false;
   }

   //Exit the AICC AU
   public void ExitAU()
   {
     // Flushes changed variables, or else a pending lesson location, before the exit command;
     // bExited is set afterwards so the exit request itself is not dropped.
     if (saveAICCPersist(null) == false && bSendLessonLocation)  {
       PutParam("[CORE]", "");
     }
     sendRequest("ExitAU",null);
     bExited = true;
   }

   //Used to Send AICC Comment Data
   public void PutComments(java.lang.String comments)
   {
      // Sends the text as the aicc_data of a PutComments request, subject like every wrapper below
      // to the exited and suspended checks.
      sendRequest("PutComments", comments);
   }

   //Used to Send AICC Path Data
   public void PutPath(java.lang.String location)
   {
      sendRequest("PutPath", location);
   }

   //Used to Send AICC Interaction Data
   public void PutInteractions(java.lang.String interactions)
   {
      sendRequest("PutInteractions", interactions);
   }

   //Used to Send AICC Objectives Data
   public void PutObjectives(java.lang.String objectives)
   {
      sendRequest("PutObjectives", objectives);
   }

   //Used to Send AICC Performance Data
   public void PutPerformance(java.lang.String perf)
   {
      sendRequest("PutPerformance", perf);
   }

   /**
    * Shows a modal box owned by the frame found in init; a null title falls back to the applet
    * name.
    */
   public void showMB(java.lang.String message, java.lang.String title)
   {
      java.lang.String titleStr = null;
      if (title == null)
         titleStr = strAppletName;
      else
         titleStr = title;
      MessageBox mBox = new MessageBox(frame, titleStr, message, tmStrings);
      mBox.doModal();
   }

   /**
    * Same owner and title rule as showMB, using the multi-line box class.
    */
   public void showMLMB(java.lang.String message, java.lang.String title)
   {
      java.lang.String titleStr = null;
      if (title == null)
         titleStr = strAppletName;
      else
         titleStr = title;
      MultiLineMessageBox mBox = new MultiLineMessageBox(frame, titleStr, message, tmStrings);
      mBox.doModal();
   }

   /**
    * Exposes a localized text to the page by its key.
    */
   public java.lang.String GetPublishString(java.lang.String strName)
   {
      return (tmStrings.getString(strName));
   }

   /**
    * Index-based access for scripts that walk the variables up to getNumVariables; indexes outside
    * the filled range return an empty string.
    */
   public java.lang.String getVariableNameAt(int index)
   {
      if ((index >= 0) && (index < numVariables))
         return arrVariables[index].strName;
      else
         return ("");
   }

   public java.lang.String getVariableValueAt(int index)
   {
      if ((index >= 0) && (index < numVariables))
         return arrVariables[index].strValue;
      else
         return ("");
   }

   public int getNumVariables()
   {
      return numVariables;
   }
}
