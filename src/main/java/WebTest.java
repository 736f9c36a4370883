/*
 * Loads a test definition from a binary file at a URL, builds the ordered list of pages a learner
 * sees, grades the answers and reports the results. loadTestFile parses the header fields and the
 * page tree into arrTestChildren. LoadPages then flattens that tree into arrTestPages, either all
 * pages in file order or a random draw from a pool, and the grading, reporting and navigation
 * methods all walk that list. GradeTest stores studentScore. ProcessTest later reads it to build
 * text, XML or form-field results, send them by mail or HTTP, and choose the pass or fail page.
 * The page lookups by name only give results once LoadPages has filled arrTestPages.
 */
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;
import java.util.Random;

public class WebTest implements Cloneable{

	/**
	 * Object.clone copies fields shallowly, so a copy shares arrTestChildren, arrTestPages, the
	 * random pool and the page objects with the original.
	 */
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	
	public WebTest(){}
	
	/**
	 * bFileLoaded stops the file from being parsed twice, and bLoaded stops the page list from
	 * being rebuilt; ResetTest clears only bLoaded, so a reset rebuilds pages from the tree
	 * already in memory.
	 */
	boolean bLoaded = false;
	boolean bFileLoaded = false;
	String strTestFileName = "";
	String strTestName = "";
	
	/**
	 * Holds the submit or mail address as read from the file; it may be a Var(name) macro, which
	 * ProcessTest resolves through getVariableMacroValue before use.
	 */
	String strResults = "";
	String strResponseVar = "";
	String strTestFrameset = "";
	String strEMailSubject = "";
	/**
	 * Holds one of the TEST_RESULTS_* values, copied from the file without a range check.
	 */
	int iResultsAction = 0;
	boolean bAutoGrade = false;
	/**
	 * Any positive value makes ProcessTest build text results; STATIC_TEST_RESULTS also shows them
	 * in a message box.
	 */
	int iShowResults = 0;
	boolean bSubmitXML = false;
	boolean bShowScoreOnly = false;
	/**
	 * Test length in minutes; ProcessTest builds the allowed and elapsed time strings only when
	 * this is above zero.
	 */
	int iTestTime = 0;
	/**
	 * A positive count switches LoadPages to random-draw mode and fixes the number of pages in
	 * arrTestPages.
	 */
	int iNumberRandomPages = 0;
	int iPassingGrade = 0;
	boolean bPromptForName = false;
	/**
	 * Bit set tested against TEST_FLAG_INCLUDE_VARIABLES, TEST_METHOD_GET, TEST_PROMPTSUCCESS and
	 * TEST_SURVEY.
	 */
	int iFlags = 0;
	int iMaxRandom = 0;
	/**
	 * Percentage from 0 to 100 set by GetTestScore, or -1 when some page is not scoreable;
	 * ProcessTest and the result builders read whatever value the last grading left here.
	 */
	int studentScore = 0;
	long lStartTime = 0;
	/**
	 * Measured in milliseconds, since ProcessTest divides it by 1000 to get seconds; ResetTest
	 * sets it back to zero.
	 */
	long lElapsedTime = 0;
	
	String strFailPage = "";
	String strPassPage = "";
	String strPrevPage = "";
	/**
	 * Both time strings use the form hh:mm:ss and stay empty until a timed test is processed.
	 */
	String strAllowedTime = "";
	String strElapsedTime = "";
	String strTestSubmitResponse = "";
	 Random rand = null;
	/**
	 * Runs parallel to arrRandomPool; true marks a pool entry already drawn in the current draw.
	 */
	boolean arrayPicked[] = null;
	WebTestPage[] arrRandomPool = null;
	 int iNumChildren = 0;
	/**
	 * Top-level nodes of the page tree read from the file; LoadPages asks each for its page count
	 * and pages.
	 */
	WebTestPage[] arrTestChildren = null;
	int iNumPages = 0;
	/**
	 * Flat page list of length iNumPages in presentation order; every grading and lookup method
	 * indexes it directly.
	 */
	WebTestPage[] arrTestPages = null;

	/**
	 * Values of iResultsAction, compared for equality rather than as bits.
	 */
	public static final int TEST_RESULTS_NONE = 0;
	public static final int TEST_RESULTS_EMAIL = 1;
	public static final int TEST_RESULTS_SUBMIT = 2;
	/**
	 * Values of iShowResults.
	 */
	public static final int STATIC_TEST_RESULTS = 10;
	public static final int DYNAMIC_TEST_RESULTS = 20;
	/**
	 * Single-bit masks for iFlags, so several can be set at once.
	 */
	public static final int TEST_FLAG_SUBMITTED = 2;
	public static final int TEST_FLAG_INCLUDE_VARIABLES = 4;
	public static final int TEST_METHOD_GET = 8;
	public static final int TEST_RECIEVERESPONSE = 16;
	public static final int TEST_PROMPTSUCCESS = 32;
	public static final int TEST_PERSISTANSWERS = 64;
	public static final int TEST_SURVEY = 256;

	public static final int THREAD_LOAD_USER_INFO = 1;
	public static final int THREAD_PROCESS_TEST = 2;
	
	Thread testThread = null;
	String strTestResult = "";

	/**
	 * Reads the file once per object, then always finishes with LoadPages. Fields are stored in a
	 * fixed order: the signature, the total length, then alternating length-prefixed strings and
	 * four-byte integers, and last the child count and the child pages. Returns false after
	 * printing a message when the file is missing or cannot be read, and otherwise returns the
	 * result of LoadPages.
	 */
	public boolean loadTestFile(URL url, String fileName, TitleMgrStrings lang, boolean db) {
		if (!bFileLoaded) {

			InputStream istream = null;
			int fileLength = 0;
			// pos tracks how many bytes have been consumed, so reading stops once the declared
			// length is reached.
			int pos = 0;
			int paramLength = 0;
			boolean keepGoing = true;

			if (db)
				System.out.println("Loading test file    : " + fileName);

			try {
				if (istream == null) {
					final URL baseURL = new URL(url, fileName);
					try {
						// A missing file goes to the FileNotFoundException handler below. If a
						// direct open is refused otherwise, the open is retried inside a privileged
						// block. If that fails too, the first refusal goes to the IOException
						// handler.
						istream = baseURL.openStream();
					} catch (FileNotFoundException e) {
						throw e;
					} catch (Throwable e) {
						istream = (InputStream) AccessController.doPrivileged(
								new PrivilegedAction() {
									public Object run() {
										try {
											return baseURL.openStream();
										} catch (Throwable e) {
											return null;
										}
									}
								});
						if (istream == null)
							throw new IOException(e);
					}
				}
				// DataInputStream reads big-endian four-byte ints and two-byte chars, which fixes
				// the byte layout the file must have.
				DataInputStream in = new DataInputStream(istream);

				// File signature "TEST"
				if (in.readInt() != 0x54455354) {
					throw new IOException();
				}

				// Read File Length and Test Name
				fileLength = in.readInt();
				paramLength = in.readInt();

				// Only the name's length field is counted here; the signature and fileLength are
				// never added to pos, so fileLength is measured from the first length field
				// onward.
				pos += 4;
				// Each later field is read only while pos is below fileLength, so a shorter file
				// leaves the rest of the fields at their initial values.
				if (pos >= fileLength)
					keepGoing = false;
				else {
					// paramLength is a byte count; readString halves it, so a 10-byte field yields
					// 5 characters.
					strTestName = readString(in, paramLength);
					pos += paramLength;
					if (pos >= fileLength)
						keepGoing = false;
					if (db)
						System.out.println("TestName = " + strTestName);
				}

				// Read Parent Frameset
				if (keepGoing) {
					paramLength = in.readInt();
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					else {
						strTestFrameset = readString(in, paramLength);
						pos += paramLength;
						if (pos >= fileLength)
							keepGoing = false;
						if (db)
							System.out.println("TestFrameset = "
									+ strTestFrameset);
					}
				}

				// Read Submit URL
				if (keepGoing) {
					paramLength = in.readInt();
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					else {
						strResults = readString(in, paramLength);
						pos += paramLength;
						if (pos >= fileLength)
							keepGoing = false;
						if (db)
							System.out.println("SubmitAddress = " + strResults);
					}
				}

				// Read Email Subject
				if (keepGoing) {
					paramLength = in.readInt();
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					else {
						strEMailSubject = readString(in, paramLength);
						pos += paramLength;
						if (pos >= fileLength)
							keepGoing = false;
					}
				}

				// Read Results Type
				if (keepGoing) {
					iResultsAction = in.readInt();
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					if (db) {
						System.out.print("ResultsAction = ");
						if (iResultsAction == TEST_RESULTS_NONE)
							System.out.println("None");
						if (iResultsAction == TEST_RESULTS_EMAIL)
							System.out.println("Email");
						if (iResultsAction == TEST_RESULTS_SUBMIT)
							System.out.println("Submit");
					}
				}

				// Read Autograde
				if (keepGoing) {
					// Any positive integer means true, and zero or a negative value means false.
					int gradeAnswers = in.readInt();
					if (gradeAnswers > 0)
						bAutoGrade = true;
					else
						bAutoGrade = false;
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					if (db) {
						System.out.print("ResultsAutoGrade = ");
						if (bAutoGrade)
							System.out.println("True");
						else
							System.out.println("False");
					}
				}

				// Read Show Results
				if (keepGoing) {
					// A negative value is stored as 0, so iShowResults is never below zero.
					int showResults = in.readInt();
					if (showResults > 0)
						iShowResults = showResults;
					else
						iShowResults = 0;
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					if (db) {
						System.out.print("ShowResults = ");
						if (iShowResults > 0)
							System.out.println("True");
						else
							System.out.println("False");
					}
				}

				// Read Submit XML
				if (keepGoing) {
					int submitXML = in.readInt();
					if (submitXML > 0)
						bSubmitXML = true;
					else
						bSubmitXML = false;
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					if (db) {
						System.out.print("SubmitXML = ");
						if (bSubmitXML)
							System.out.println("True");
						else
							System.out.println("False");
					}
				}

				// Read Show Score Only
				if (keepGoing) {
					int showScoreOnly = in.readInt();
					if (showScoreOnly > 0)
						bShowScoreOnly = true;
					else
						bShowScoreOnly = false;
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					if (db) {
						System.out.print("ShowScoreOnly = ");
						if (bShowScoreOnly)
							System.out.println("True");
						else
							System.out.println("False");
					}
				}

				// Read Test Time
				if (keepGoing) {
					iTestTime = in.readInt();
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					if (db) {
						System.out.println("TimedTest = "
								+ String.valueOf(iTestTime));
					}
				}

				// Read Number Random Pages
				if (keepGoing) {
					iNumberRandomPages = in.readInt();
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					if (db) {
						System.out.println("NumberRandom = "
								+ String.valueOf(iNumberRandomPages));
					}
				}

				// Read Passing Grade
				if (keepGoing) {
					iPassingGrade = in.readInt();
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					if (db) {
						System.out.println("PassingGrade = "
								+ String.valueOf(iPassingGrade));
					}
				}

				// Read Prompt For Name
				if (keepGoing) {
					int promptForName = in.readInt();
					if (promptForName > 0)
						bPromptForName = true;
					else
						bPromptForName = false;
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					if (db) {
						System.out.print("PromptForName = ");
						if (bPromptForName)
							System.out.println("True");
						else
							System.out.println("False");
					}
				}

				// Read Flags
				if (keepGoing) {
					iFlags = in.readInt();
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					if (db) {
						System.out.println("Flags = " + String.valueOf(iFlags));
					}
				}

				// Read fail page
				if (keepGoing) {
					paramLength = in.readInt();
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					else {
						strFailPage = readString(in, paramLength);
						pos += paramLength;
						if (pos >= fileLength)
							keepGoing = false;
						if (db)
							System.out.println("FailPage = " + strFailPage);
					}
				}

				// Read pass page
				if (keepGoing) {
					paramLength = in.readInt();
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					else {
						strPassPage = readString(in, paramLength);
						pos += paramLength;
						if (pos >= fileLength)
							keepGoing = false;
						if (db)
							System.out.println("PassPage = " + strPassPage);
					}
				}

				// Read previous page
				if (keepGoing) {
					paramLength = in.readInt();
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					else {
						strPrevPage = readString(in, paramLength);
						pos += paramLength;
						if (pos >= fileLength)
							keepGoing = false;
						if (db)
							System.out.println("PrevPage = " + strPrevPage);
					}
				}

				// Read Response Var Name
				if (keepGoing) {
					paramLength = in.readInt();
					pos += 4;
					if (pos >= fileLength)
						keepGoing = false;
					else {
						strResponseVar = readString(in, paramLength);
						pos += paramLength;
						if (pos >= fileLength)
							keepGoing = false;
						if (db)
							System.out
									.println("ResponseVar = " + strResponseVar);
					}
				}

				if (keepGoing) {
					// The children are read with no further length check; each loadTestPage call
					// consumes its own part of the stream, so their order must match the file.
					iNumChildren = in.readInt();
					pos += 4;

					if (db) {
						System.out.println("NumChildren = "
								+ String.valueOf(iNumChildren));
					}

					// The children are loaded at level 0 with an empty path, as the roots of the
					// page tree.
					String strPath = "";
					if (iNumChildren > 0) {
						arrTestChildren = new WebTestPage[iNumChildren];
						for (int i = 0; i < iNumChildren; i++) {
							arrTestChildren[i] = new WebTestPage();
							arrTestChildren[i].loadTestPage(in, 0, strPath, db);
						}
					}
				}
				// The flag is set only after a full parse; when an IOException occurs it stays
				// false, so a later call parses the file again.
				bFileLoaded = true;

				istream.close();
			} catch (FileNotFoundException e) {
				System.out.println("Could not find input test file! "
						+ "Unable to continue with test\n");
				return false;
			} catch (IOException e) {
				System.out.println("I/O error processing test file! "
						+ "Unable to continue with test\n");
				try {
					if (istream != null)
						istream.close();
				} catch (IOException e2) {
				}
				return false;
			}
		}

		// This also runs when the file was already parsed; LoadPages does nothing once bLoaded is
		// set, so repeated calls keep the same page draw.
		return LoadPages(db);
	}

	/**
	 * Builds arrTestPages from the child tree the first time, then in random mode draws a fresh
	 * set of pages. The method always returns true, and a call after bLoaded is set does nothing.
	 */
	private boolean LoadPages(boolean db) {
		if (!bLoaded) {

			if (arrTestPages == null) {
				// In random mode the page count is the requested draw size; otherwise it is the
				// sum over children, for example 3 + 4 pages gives 7.
				if (iNumberRandomPages > 0) {
					iNumPages = iNumberRandomPages;
				} else {
					iNumPages = 0;
					for (int i = 0; i < iNumChildren; i++) {
						iNumPages += arrTestChildren[i].getNumPages(false);
					}
				}

				if (db)
					System.out
							.println("NumPages = " + String.valueOf(iNumPages));

				arrTestPages = new WebTestPage[iNumPages];
				for (int i = 0; i < iNumPages; i++)
					arrTestPages[i] = null;

				// rand is created once and kept, so each ResetTest draws from the same generator
				// and gets a new selection.
				if (rand == null)
					rand = new Random();
				// The pool counts pages with getNumPages(true), and this total can differ from the
				// count used without random mode.
				if (iNumberRandomPages > 0) {
					iMaxRandom = 0;
					for (int i = 0; i < iNumChildren; i++) {
						iMaxRandom += arrTestChildren[i].getNumPages(true);
					}
					arrRandomPool = new WebTestPage[iMaxRandom];
					arrayPicked = new boolean[iMaxRandom];
					int n = 0;
					// populatePages returns the next free index, and passing n along places each
					// child's pages right after the previous child's.
					for (int i = 0; i < iNumChildren; i++) {
						n = arrTestChildren[i].populatePages(arrRandomPool, n,
								iMaxRandom, true, rand);
					}
				} else {
					// Without random mode the pages go straight into arrTestPages uncloned, so
					// they are the same objects the child tree holds.
					int n = 0;
					for (int i = 0; i < iNumChildren; i++) {
						n = arrTestChildren[i].populatePages(arrTestPages, n,
								iNumPages, false, rand);
					}
				}
			}

			if (iNumberRandomPages > 0) {
				// Picks are cleared before every draw, so pages drawn last time may be drawn
				// again.
				for (int i = 0; i < iMaxRandom; i++)
					arrayPicked[i] = false;
				for (int i = 0; i < iNumberRandomPages; i++) {
					// from a random start, look downwards and then upwards for an unpicked page
					int rand_num = Math.abs(rand.nextInt()) % iMaxRandom;
					// Example: with a pool of 5 where entries 2 and 3 are picked, a start of 3
					// walks down to 1 and takes it; a start of 0 with 0 and 1 picked walks up to
					// 2.
					while ((rand_num > 0) && arrayPicked[rand_num])
						rand_num--;
					if (arrayPicked[rand_num]) {
						while ((rand_num < iMaxRandom - 1)
								&& arrayPicked[rand_num])
							rand_num++;
					}
					arrayPicked[rand_num] = true;
					try {
						// Each picked page is cloned, so answers and grading state on arrTestPages
						// never touch the pooled template in arrRandomPool. A failed clone leaves the
						// slot null.
						arrTestPages[i] = (WebTestPage) arrRandomPool[rand_num]
								.clone();
					} catch (CloneNotSupportedException e) {
					}
				}
			}

			bLoaded = true;
			if (db) {
				System.out.println("LoadedPages");
				// The debug listing reads strPageName from each slot, so it relies on every slot
				// having been filled.
				for (int i = 0; i < iNumPages; i++) {
					System.out.println("  Page " + String.valueOf(i + 1)
							+ ": " + arrTestPages[i].strPageName);
				}
			}
		}

		return true;
	}

	/**
	 * Dropping arrTestPages makes LoadPages rebuild the pool and page list from the loaded tree
	 * and draw again. studentScore is left as it was.
	 */
	public void ResetTest(boolean db) {
		bLoaded = false;
		arrTestPages = null;
		LoadPages(db);
		lElapsedTime = 0;
	}

	/**
	 * Returns the result from the first page that holds the named question, or -1 when no page
	 * holds it.
	 */
	public int GetQuestionScore(String strItemName, String strValue) {
		for (int i = 0; i < iNumPages; i++) {
			if (arrTestPages[i].isQuestionOnPage(strItemName)) {
				return arrTestPages[i].isQuestionCorrect(strItemName, strValue);
			}
		}
		return -1;
	}

	/**
	 * Grades every page, sums the page maxima and scores, and stores the rounded percentage in
	 * studentScore.
	 */
	public int GetTestScore(ArrObject arrObjects[], int nNumVars, boolean db) {
		int maxScore, testScore, maxTotal = 0, testTotal = 0;
		boolean fullScoreable = true;
		for (int i = 0; i < iNumPages; i++) {
			arrTestPages[i].gradeQuestions(arrObjects, nNumVars, db);
			if (arrTestPages[i].isScoreable() == false)
				fullScoreable = false;
			maxScore = arrTestPages[i].getMaxScore();
			testScore = arrTestPages[i].getScore();
			if (db) {
				System.out.println("GradingPage = " + arrTestPages[i].strPageName);
				System.out.println("MaxScore = " + String.valueOf(maxScore));
				System.out.println("TestScore = " + String.valueOf(testScore));
			}
			maxTotal += maxScore;
			testTotal += testScore;
		}
		if (db) {
			System.out.println("TestOverall");
			System.out.println("MaxScore = " + String.valueOf(maxTotal));
			System.out.println("TestScore = " + String.valueOf(testTotal));
		}
		if (fullScoreable) {
			if (maxTotal > 0) {
				// Example: 7 of 9 points gives 77.78, then 78.28 after adding 0.5, which truncates
				// to 78; with no points available the score is 100.
				studentScore = (int) (testTotal * 100.0 / maxTotal + .5);
			} else {
				studentScore = 100;
			}
		} else {
			studentScore = -1;
		}
		return studentScore;
	}

	/**
	 * Concatenates each page's question list in page order, and pages that return an empty list
	 * add nothing.
	 */
	public String getQuestionList() {
		int i;
		String strQuestionList;
		String strTotalQuestionList = "";

		for (i = 0; i < iNumPages; i++) {
			strQuestionList = arrTestPages[i].getQuestionList();
			if (strQuestionList.length() != 0) {
				strTotalQuestionList += strQuestionList;
			}
		}
		return strTotalQuestionList;
	}

	/**
	 * ProcessTest reads studentScore, so this must run before ProcessTest for the pass or fail
	 * routing to reflect the current answers.
	 */
	public int GradeTest(ArrObject arrObjects[], int nNumVars, boolean db) {
		studentScore = GetTestScore(arrObjects, nNumVars, db);
		return studentScore;
	}

	/**
	 * Grades only the pages whose iSectionId equals iSect. The section percentage is returned but
	 * not stored in studentScore.
	 */
	public int GradeTestSection(ArrObject arrObjects[], int nNumVars,
			int iSect, boolean db) {
		int maxScore, testScore, maxTotal = 0, testTotal = 0, sectionGrade;
		boolean fullScoreable = true;
		for (int i = 0; i < iNumPages; i++) {
			if (arrTestPages[i].iSectionId == iSect) {
				arrTestPages[i].gradeQuestions(arrObjects, nNumVars, db);
				if (arrTestPages[i].isScoreable() == false)
					fullScoreable = false;
				maxScore = arrTestPages[i].getMaxScore();
				testScore = arrTestPages[i].getScore();
				if (db) {
					System.out.println("GradingPage = " + arrTestPages[i].strPageName);
					System.out
							.println("MaxScore = " + String.valueOf(maxScore));
					System.out.println("TestScore = "
							+ String.valueOf(testScore));
				}
				maxTotal += maxScore;
				testTotal += testScore;
			}
		}

		if (db) {
			System.out.println("TestOverall");
			System.out.println("MaxScore = " + String.valueOf(maxTotal));
			System.out.println("TestScore = " + String.valueOf(testTotal));
		}

		if (fullScoreable) {
			// Integer division truncates here: 7 of 9 points gives 77, where GetTestScore would
			// round the same points to 78.
			if (maxTotal > 0)
				sectionGrade = testTotal * 100 / maxTotal;
			else
				sectionGrade = 100;
		} else
			sectionGrade = -1;

		return sectionGrade;

	}

	/**
	 * Formats time strings, builds the result text or XML, optionally posts the results when
	 * bCourseMill is set, then mails or submits them according to iResultsAction. It returns
	 * strFailPage or strPassPage. Errors are shown in message boxes and clear success, and a
	 * failure in the bCourseMill posting skips the mail or submit step.
	 */
	public String ProcessTest(Frame frame, URL codeBase, boolean bCourseMill,
			String strCourseMillBase, String studentName, String userID,
			String email, String courseID, ArrObject arrObjects[], int nNumVars,
			TitleMgrStrings LangSelected, boolean db) {
		int i;
		boolean success = true;

		String results = null;
		String xml = null;

		if (iTestTime > 0) {
			// Example: 90 minutes is 5400 seconds, which gives 1 hour with 1800 seconds left, or
			// 30 minutes and 0 seconds, formatted as 01:30:00.
			long totalsecs = iTestTime * 60L;
			strAllowedTime = "";
			long hours = totalsecs / 3600;
			long remainder = totalsecs - hours * 3600;
			if (hours < 10)
				strAllowedTime = strAllowedTime + "0";
			strAllowedTime = strAllowedTime + String.valueOf(hours) + ":";
			long min = remainder / 60;
			long sec = remainder - min * 60;
			if (min < 10)
				strAllowedTime = strAllowedTime + "0";
			strAllowedTime = strAllowedTime + String.valueOf(min) + ":";
			if (sec < 10)
				strAllowedTime = strAllowedTime + "0";
			strAllowedTime = strAllowedTime + String.valueOf(sec);

			totalsecs = lElapsedTime / 1000;
			// Elapsed time is clamped to the range 0 to the allowed time, so an overrun or a
			// negative value reports the full allowed time.
			if ((totalsecs > iTestTime * 60) || (totalsecs < 0)) {
				totalsecs = iTestTime * 60;
			}

			strElapsedTime = "";
			hours = totalsecs / 3600;
			remainder = totalsecs - hours * 3600;
			if (hours < 10)
				strElapsedTime = strElapsedTime + "0";
			strElapsedTime = strElapsedTime + String.valueOf(hours) + ":";
			min = remainder / 60;
			sec = remainder - min * 60;
			if (min < 10)
				strElapsedTime = strElapsedTime + "0";
			strElapsedTime = strElapsedTime + String.valueOf(min) + ":";
			if (sec < 10)
				strElapsedTime = strElapsedTime + "0";
			strElapsedTime = strElapsedTime + String.valueOf(sec);

		}

		if ((iShowResults > 0) || (iResultsAction == TEST_RESULTS_EMAIL)) {
			// Text results are built when they are shown, or when a mail message must carry text
			// instead of XML.
			if (iShowResults > 0 || !bSubmitXML)
				results = CreateTextResults(studentName, arrObjects, nNumVars,
						LangSelected, db);

			if (bSubmitXML)
				xml = CreateXMLResults(studentName, email, arrObjects,
						nNumVars, LangSelected, db);

			if (iShowResults == STATIC_TEST_RESULTS) {
				(new LargeMultiLineMessageBox(frame, strTestName, results,
						LangSelected)).setVisible(true);
			}

			// Variables go into the XML as a block of name and value elements, or into the text as
			// name=value lines.
			if ((iFlags & TEST_FLAG_INCLUDE_VARIABLES) != 0) {
				StringBuffer s = new StringBuffer(40 * nNumVars);
				if (bSubmitXML) {
					appendString(s, "<lectoravariables>\r\n", db);
					for (i = 0; i < nNumVars; i++) {
						appendString(s, "\t<variable>\r\n", db);
						appendString(s, "\t\t<variablename>", db);
						appendString(s,
								getVariableSubmitName(i, arrObjects), db);
						appendString(s, "</variablename>\r\n", db);
						appendString(s, "\t\t<variablevalue>", db);
						appendString(s, getVariableSubmitValue(i, arrObjects),
								db);
						appendString(s, "</variablevalue>\r\n", db);
						appendString(s, "\t</variable>\r\n", db);
					}
					appendString(s, "</lectoravariables>\r\n", db);
					xml = xml + s.toString();
				} else {
					for (i = 0; i < nNumVars; i++) {
						appendString(s, getVariableSubmitName(i, arrObjects),
								db);
						appendString(s, "=", db);
						appendString(s, getVariableSubmitValue(i, arrObjects),
								db);
						appendString(s, "\r\n", db);
					}
					results = results + s.toString();
				}
			}
		}

		// Posts the form fields to testresults.jsp under strCourseMillBase, with sendGrades set so
		// score fields are always included.
		if (bCourseMill) {
			URL url = null;

			try {
				url = new URL(strCourseMillBase + "/testresults.jsp");
			} catch (MalformedURLException MU) {
				showMB(frame, LangSelected.getString("ERRMU")
						+ MU.getMessage(), strTestName, LangSelected);
				success = false;
			}

			if (url != null) {
				TrivantisHttp httpMessage = new TrivantisHttp(url);
				Properties metaData = new Properties();

				// Properties.put rejects a null value.
				if (userID != null) {
					metaData.put("user", userID);
				}

				if (courseID != null) {
					metaData.put("course", courseID);
				}

				CreateCGIResults(metaData, arrObjects, nNumVars, true,
						LangSelected, db);
				InputStream responseStream = null;

				try {
					responseStream = httpMessage.sendPostMessage(metaData,
							db);

					DataInputStream replyReader = new DataInputStream(
							new BufferedInputStream(responseStream));

					String strLine = "";
					StringBuffer strDetails = new StringBuffer();
					String errmsg = "";

					// Leading blank lines are skipped. An empty response is an unknown status.
					while (strLine != null && strLine.length() == 0) {
						strLine = replyReader.readLine();
					}
					if (strLine == null)
						strLine = "";

					// The first non-blank reply line carries a status code; 520, 530 and 430 map
					// to specific messages, and any other line not starting with 200 is a generic
					// failure.
					if (strLine.startsWith("520")) {
						success = false;
						errmsg = LangSelected.getString("ERRNQ");
					} else if (strLine.startsWith("530")) {
						success = false;
						errmsg = LangSelected.getString("ERRAS");
					} else if (strLine.startsWith("430")) {
						success = false;
						errmsg = LangSelected.getString("ERRLI");
					} else if (!strLine.startsWith("200")) {
						success = false;
						errmsg = LangSelected.getString("ERRST");
					}

					if (!success) {
						// On failure the status line and all remaining lines are joined without
						// separators and shown as details.
						strDetails.append(strLine);

						strLine = replyReader.readLine();

						while (strLine != null) {
							strDetails.append(strLine);

							strLine = replyReader.readLine();
						}

						(new DetailsMessageBox(frame, strTestName, errmsg,
								strDetails.toString(), LangSelected))
								.setVisible(true);
					}
					replyReader.close();
				} catch (IOException IOE) {
					success = false;
					showMB(frame, LangSelected.getString("ERRIO")
							+ IOE.getMessage(), strTestName, LangSelected);
				} catch (SecurityException SE) {
					success = false;
					showMB(frame, LangSelected.getString("ERRSE")
							+ SE.getMessage(), strTestName, LangSelected);
				}
			}
		}

		// Resolved even when the bCourseMill posting failed, although the address is only used
		// when success is still true.
		String strSubmitAddress = getVariableMacroValue(strResults, nNumVars,
				arrObjects);

		if (success) {
			if (iResultsAction == TEST_RESULTS_EMAIL) {
				String errmsg = "";
				try {
					String subjectText;
					TextMessage msg;

					// An empty subject from the file falls back to the localized TR string.
					if (strEMailSubject.length() > 0)
						subjectText = strEMailSubject;
					else
						subjectText = LangSelected.getString("TR");

					if (bSubmitXML)
						msg = new TextMessage(email, strSubmitAddress,
								subjectText, xml, LangSelected);
					else
						msg = new TextMessage(email, strSubmitAddress,
								subjectText, results, LangSelected);
					// The mail is handed to the host the code base was loaded from.
					msg.send(codeBase.getHost(), db);
				} catch (UnknownHostException UHE) {
					success = false;
					errmsg = LangSelected.getString("ERRUH") + UHE.getMessage();
				} catch (MailException ME) {
					success = false;
					errmsg = LangSelected.getString("ERRME") + ME.getMessage();
				} catch (IOException IOE) {
					success = false;
					errmsg = LangSelected.getString("ERRIO") + IOE.getMessage();
				} catch (SecurityException SE) {
					success = false;
					errmsg = LangSelected.getString("ERRSE") + SE.getMessage();
				}

				if (success) {
					if ((iFlags & TEST_PROMPTSUCCESS) != 0) {
						if ((iFlags & TEST_SURVEY) != 0)
							showMB(frame, LangSelected.getString("SUSUB"),
									strTestName, LangSelected);
						else
							showMB(frame, LangSelected.getString("TRSUB"),
									strTestName, LangSelected);
					}
				} else
					showMB(frame, errmsg, strTestName, LangSelected);
			} else if (iResultsAction == TEST_RESULTS_SUBMIT) {
				URL urlresults = null;

				// An empty address skips the request, but success stays true, so the success
				// prompt can still appear.
				if (strSubmitAddress != null && strSubmitAddress.length() > 0) {
					try {
						String strStart;

						if (strSubmitAddress.length() > 4) {
							strStart = strSubmitAddress.substring(0, 4);
						} else {
							strStart = strSubmitAddress;
						}

						// relative addresses are resolved against the code base
						if (!strStart.equalsIgnoreCase("http")) {
							if (strSubmitAddress.charAt(0) == '/') {
								strSubmitAddress = codeBase.getProtocol()
										+ "://" + codeBase.getHost()
										+ strSubmitAddress;
							} else {
								strSubmitAddress = codeBase.toExternalForm()
										+ strSubmitAddress;
							}
						}
						urlresults = new URL(strSubmitAddress);
					} catch (MalformedURLException MU) {
						showMB(frame, LangSelected.getString("ERRMU")
								+ MU.getMessage(), strTestName, LangSelected);
						success = false;
					}

					if (urlresults != null) {
						TrivantisHttp httpMessage = new TrivantisHttp(
								urlresults);
						Properties metaData = new Properties();

						if (studentName != null)
							metaData.put("name", studentName);

						CreateCGIResults(metaData, arrObjects, nNumVars, false,
								LangSelected, db);

						InputStream responseStream = null;

						try {
							// The TEST_METHOD_GET bit chooses a GET request; otherwise the fields
							// are posted.
							if ((iFlags & TEST_METHOD_GET) != 0) {
								responseStream = httpMessage.sendGetMessage(
										metaData, db);
							} else {
								responseStream = httpMessage.sendPostMessage(
										metaData, db);
							}
						} catch (IOException IOE) {
							success = false;
							showMB(frame, LangSelected.getString("ERRIO")
									+ IOE.getMessage(), strTestName,
									LangSelected);
						} catch (SecurityException SE) {
							success = false;
							showMB(frame, LangSelected.getString("ERRSE")
									+ SE.getMessage(), strTestName,
									LangSelected);
						}

						strTestSubmitResponse = "";
						if (responseStream != null) {
							try {
								BufferedReader replyReader = new BufferedReader(
										new InputStreamReader(responseStream));

								String strInputLine = replyReader.readLine();
								while (strInputLine != null) {
									if (db)
										System.out.println(strInputLine);

									strTestSubmitResponse = strTestSubmitResponse
											+ strInputLine;
									// Each response line is followed by the four characters \r\n
									// as text, not by a real line break.
									strTestSubmitResponse = strTestSubmitResponse
											+ "\\r\\n";

									strInputLine = replyReader.readLine();
								}
								replyReader.close();
							} catch (IOException IOE) {
								if (db)
									System.out.println(IOE.getMessage());
							} // end of try catch for reading response
							catch (SecurityException SE) {
								success = false;
								showMB(frame, LangSelected.getString("ERRSE")
										+ SE.getMessage(), strTestName,
										LangSelected);
							}
						}
					}
				} // end if submit address

				if (success) {
					if ((iFlags & TEST_PROMPTSUCCESS) != 0) {
						if ((iFlags & TEST_SURVEY) != 0)
							showMB(frame, LangSelected.getString("SUSUB"),
									strTestName, LangSelected);
						else
							showMB(frame, LangSelected.getString("TRSUB"),
									strTestName, LangSelected);
					}
				}
			}
		}

		// An unscored test, with studentScore at -1, or a test without autograding always goes to
		// the pass page.
		if (bAutoGrade && (studentScore < iPassingGrade)
				&& (studentScore != -1)) {
			if (db)
				System.out.println("FailedTestGoingTo = " + strFailPage);

			return strFailPage;
		} else {
			if (db)
				System.out.println("PassedTestGoingTo = " + strPassPage);

			return strPassPage;
		}

	} // end of Process Test

	/**
	 * Returns the page's index when its interactions start, or -1 when the page is not found or
	 * does not start; SetInteraction takes that index.
	 */
	public int StartInteractions(String strPageName) {
		int i = findTestPage(strPageName);

		if (i >= 0) {
			if (arrTestPages[i].startInteractions())
				return i;
			else
				return -1;
		} else
			return -1;
	}

	public void SetInteraction(String strInteractionSet, int i) {
		// A -1 from StartInteractions is ignored here instead of being used as an index.
		if (i >= 0)
			arrTestPages[i].setInteraction(strInteractionSet);
	}

	/**
	 * Lets each page append its interaction definitions to one buffer, and version above zero
	 * wraps the whole list in braces.
	 */
	public String HandleInteractions(String courseID, String studentID,
			String lessonID, ArrObject arrObjects[], int nNumVars,
			int version, boolean bInclText,
			boolean bDebug, boolean bUniqueId, boolean bTrueFalse) {

		StringBuffer strInteractionDefns = new StringBuffer(80 * iNumPages);

		if (version > 0)
			strInteractionDefns.append("{ ");
		for (int i = 0; i < iNumPages; i++) {
			arrTestPages[i].handleInteractions(strInteractionDefns, courseID,
					studentID, lessonID, 0L, null, version,
					bInclText, bDebug, bUniqueId,
					bTrueFalse);
		}

		if (version > 0)
			strInteractionDefns.append("}");
		return strInteractionDefns.toString();
	}

	protected void showMB(Frame frame, String message, String caption,
			TitleMgrStrings LangSelected) {
		// A null caption falls back to the test name.
		if (caption == null)
			caption = strTestName;

		(new MessageBox(frame, caption, message, LangSelected)).doModal();
	}

	/**
	 * Builds the plain-text report: test name, optional student line, the score and pass or fail
	 * line when graded, then each page's question results.
	 */
	protected String CreateTextResults(String studentName,
			ArrObject arrObjects[], int nNumVars, TitleMgrStrings LangSelected,
			boolean db) {
		int i;
		int question_num = 0;
		StringBuffer strTestResults = new StringBuffer(40 * iNumPages);

		appendString(strTestResults, strTestName, db);
		appendString(strTestResults, "\r\n", db);
		appendString(strTestResults, "\r\n", db);

		if (studentName != null && studentName.length() > 0) {
			appendString(strTestResults, LangSelected.getString("STUD")
					+ studentName + "\r\n\r\n", db);
		}

		// The score line appears only when autograding is on and the test was scoreable, so
		// studentScore is not -1.
		if (studentScore != -1 && bAutoGrade) {
			appendString(strTestResults, LangSelected.getString("SCORE")
					+ studentScore + "%\r\n", db);
			if (studentScore >= iPassingGrade)
				appendString(strTestResults, LangSelected.getString("PASS"), db);
			else
				appendString(strTestResults, LangSelected.getString("FAIL"), db);

			appendString(strTestResults, "\r\n\r\n", db);
		}

		// Score-only reports return here, before the page details and before the \r replacement
		// below.
		if (bShowScoreOnly) {
			return strTestResults.toString();
		}

		for (i = 0; i < iNumPages; i++) {
			// question_num is passed along from page to page so questions are numbered across the
			// whole test.
			question_num = arrTestPages[i].createTextResults(question_num,
					bAutoGrade, strTestResults, LangSelected, db);
		}

		String strResults = strTestResults.toString();
		// Each two-character sequence backslash r is replaced with a real CRLF, so the text a\rb
		// (with a literal backslash) becomes a, CRLF, b.
		int fndItx = strResults.indexOf("\\r");
		while (fndItx >= 0) {
			String str1 = strResults.substring(0, fndItx);
			String str2 = strResults.substring(fndItx + 2);
			strResults = str1;
			strResults += "\r\n";
			strResults += str2;
			fndItx = strResults.indexOf("\\r");
		}
		return strResults;
	}

	/**
	 * Builds the XML report: the root element and name, student details, per-page results with
	 * section summaries, totals, score and time. The TEST_SURVEY bit picks the root and name
	 * element names.
	 */
	protected String CreateXMLResults(String studentName, String email,
			ArrObject arrObjects[], int nNumVars, TitleMgrStrings LangSelected,
			boolean db) {
		int question_num = 0;
		int numTFQuestionsTotal = 0, numTFQuestionsSection = 0, numCorrectTFQuestionsTotal = 0, numCorrectTFQuestionsSection = 0;
		int numMCQuestionsTotal = 0, numMCQuestionsSection = 0, numCorrectMCQuestionsTotal = 0, numCorrectMCQuestionsSection = 0;
		int iPrevSect = -1;
		boolean fullScoreable = true;

		StringBuffer strTestResults = new StringBuffer(40 * iNumPages);

		appendString(strTestResults,
				"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n", db);

		if ((iFlags & TEST_SURVEY) != 0) {
			appendString(strTestResults, "<lectorasurvey>\r\n", db);
			appendString(strTestResults, "\t<surveyname>", db);
		}

		else {
			appendString(strTestResults, "<lectoratest>\r\n", db);
			appendString(strTestResults, "\t<testname>", db);
		}

		appendString(strTestResults, formatXMLString(strTestName), db);

		if ((iFlags & TEST_SURVEY) != 0) {
			appendString(strTestResults, "</surveyname>\r\n", db);
		}

		else {
			appendString(strTestResults, "</testname>\r\n", db);
		}

		if (studentName != null && studentName.length() > 0) {
			appendString(strTestResults, "\t<studentname>", db);
			appendString(strTestResults, formatXMLString(studentName), db);
			appendString(strTestResults, "</studentname>\r\n", db);
		}

		if (email != null && email.length() > 0) {
			appendString(strTestResults, "\t<studentemail>", db);
			appendString(strTestResults, formatXMLString(email), db);
			appendString(strTestResults, "</studentemail>\r\n", db);
		}

		for (int i = 0; i < iNumPages; i++) {
			if (!bShowScoreOnly) {
				// A section block is written when the section id changes away from a positive id.
				// The counts cover the section's own pages, from its first page up to that change.
				// Pages with id 0 or less reset the tracking.
				if (arrTestPages[i].iSectionId > 0 || iPrevSect > 0) {
					if (iPrevSect > 0
							&& arrTestPages[i].iSectionId != iPrevSect) {
						appendString(strTestResults, "\t<section>\r\n", db);
						appendString(strTestResults, "\t\t<id>"
								+ String.valueOf(iPrevSect) + "</id>\r\n", db);

						if (bAutoGrade) {
							appendString(
									strTestResults,
									"\t\t<truefalsescore>"
											+ String.valueOf(numCorrectTFQuestionsSection)
											+ "/"
											+ String.valueOf(numTFQuestionsSection)
											+ "</truefalsescore>\r\n", db);
							appendString(
									strTestResults,
									"\t\t<multiplechoicescore>"
											+ String.valueOf(numCorrectMCQuestionsSection)
											+ "/"
											+ String.valueOf(numMCQuestionsSection)
											+ "</multiplechoicescore>\r\n", db);
						}

						appendString(strTestResults, "\t</section>\r\n", db);
						numCorrectTFQuestionsSection = 0;
						numCorrectMCQuestionsSection = 0;
						numTFQuestionsSection = 0;
						numMCQuestionsSection = 0;
					} else if (iPrevSect <= 0) {
						numCorrectTFQuestionsSection = 0;
						numCorrectMCQuestionsSection = 0;
						numTFQuestionsSection = 0;
						numMCQuestionsSection = 0;
					}

					iPrevSect = arrTestPages[i].iSectionId;
				} else {
					iPrevSect = -1;
				}
			}

			if (!bShowScoreOnly) {
				question_num = arrTestPages[i].createXMLResults(question_num,
						bAutoGrade, strTestResults, LangSelected, db);
			}

			if (arrTestPages[i].isScoreable() == false)
				fullScoreable = false;

			// Counts are added even in score-only mode, because the totals and the score below
			// need them.
			int numTFQuestions = arrTestPages[i].getNumTFQuestions();
			int numCorrectTFQuestions = arrTestPages[i]
					.getNumCorrectTFQuestions();
			int numMCQuestions = arrTestPages[i].getNumMCQuestions();
			int numCorrectMCQuestions = arrTestPages[i]
					.getNumCorrectMCQuestions();

			numTFQuestionsTotal += numTFQuestions;
			numTFQuestionsSection += numTFQuestions;
			numCorrectTFQuestionsTotal += numCorrectTFQuestions;
			numCorrectTFQuestionsSection += numCorrectTFQuestions;

			numMCQuestionsTotal += numMCQuestions;
			numMCQuestionsSection += numMCQuestions;
			numCorrectMCQuestionsTotal += numCorrectMCQuestions;
			numCorrectMCQuestionsSection += numCorrectMCQuestions;
		}

		// The trailing section block is written only when autograding is on, unlike blocks closed
		// inside the loop, which are written either way.
		if (!bShowScoreOnly && iPrevSect > 0 && bAutoGrade) {
			appendString(strTestResults, "\t<section>\r\n", db);
			appendString(strTestResults, "\t\t<id>" + String.valueOf(iPrevSect)
					+ "</id>\r\n", db);

			appendString(
					strTestResults,
					"\t\t<truefalsescore>"
							+ String.valueOf(numCorrectTFQuestionsSection)
							+ "/" + String.valueOf(numTFQuestionsSection)
							+ "</truefalsescore>\r\n", db);
			appendString(
					strTestResults,
					"\t\t<multiplechoicescore>"
							+ String.valueOf(numCorrectMCQuestionsSection)
							+ "/" + String.valueOf(numMCQuestionsSection)
							+ "</multiplechoicescore>\r\n", db);

			appendString(strTestResults, "\t</section>\r\n", db);
			numCorrectTFQuestionsSection = 0;
			numCorrectMCQuestionsSection = 0;
			numTFQuestionsSection = 0;
			numMCQuestionsSection = 0;
		}

		if (bAutoGrade) {
			if (fullScoreable) {
				// The score counts true/false and multiple-choice questions only; for example 3 of
				// 5 plus 4 of 5 gives 7/10, which is 70.
				double dgrade = (double) (numCorrectTFQuestionsTotal + numCorrectMCQuestionsTotal)
						/ (numTFQuestionsTotal + numMCQuestionsTotal) * 100.0;
				int grade = (int) (dgrade + 0.5);
				appendString(strTestResults, "\t<score>" + grade + "</score>\r\n", db);
				appendString(strTestResults, "\t<passinggrade>" + iPassingGrade
						+ "</passinggrade>\r\n", db);
				if (grade >= iPassingGrade)
					appendString(strTestResults, "\t<passed />\r\n", db);
				else
					appendString(strTestResults, "\t<failed />\r\n", db);
			}

			if (!bShowScoreOnly) {
				appendString(strTestResults, "\t<truefalsescore>"
						+ numCorrectTFQuestionsTotal + "/"
						+ numTFQuestionsTotal + "</truefalsescore>\r\n", db);
				appendString(strTestResults, "\t<multiplechoicescore>"
						+ numCorrectMCQuestionsTotal + "/"
						+ numMCQuestionsTotal + "</multiplechoicescore>\r\n", db);
			}
		}

		// Time elements appear only for a timed test and not in score-only mode.
		if (!bShowScoreOnly) {
			if (strAllowedTime != "") {
				appendString(strTestResults, "\t<allowedtime>" + strAllowedTime
						+ "</allowedtime>\r\n", db);

				appendString(strTestResults,
						"\t<elapsedtesttime>" + strElapsedTime
								+ "</elapsedtesttime>\r\n", db);
			}
		}

		if ((iFlags & TEST_SURVEY) != 0)
			appendString(strTestResults, "</lectorasurvey>\r\n", db);
		else
			appendString(strTestResults, "</lectoratest>\r\n", db);

		return strTestResults.toString();
	}

	/**
	 * Fills metaData with form fields: the test or survey name, per-page answers, per-section and
	 * total counts as correct/total, the score, the question count, times and optional variables.
	 * sendGrades forces the grade fields even when autograding is off. The method always returns
	 * true.
	 */
	protected boolean CreateCGIResults(Properties metaData,
			ArrObject arrObjects[], int nNumVars, boolean sendGrades,
			TitleMgrStrings LangSelected, boolean db) {
		int i;
		int question_num = 0;
		int iPrevSect = -1;
		int sectionTrueFalse = 0, sectionCorrectTrueFalse = 0;
		int sectionMultipleChoice = 0, sectionCorrectMultipleChoice = 0;
		int totalTrueFalse = 0, totalCorrectTrueFalse = 0;
		int totalMultipleChoice = 0, totalCorrectMultipleChoice = 0;

		if ((iFlags & TEST_SURVEY) != 0)
			metaData.put("SurveyName", strTestName);
		else
			metaData.put("TestName", strTestName);
		for (i = 0; i < iNumPages; i++) {
			question_num = arrTestPages[i].createCGIResults(question_num,
					metaData, LangSelected, db);
			// The section check comes after the page's own fields but before its counts are added,
			// so each count lands in the page's own section; the starting value of -1 makes the
			// first page always reset the counters.
			if (iPrevSect != arrTestPages[i].iSectionId) {
				if (iPrevSect > 0 && bAutoGrade) {
					metaData.put("TrueFalseSection" + String.valueOf(iPrevSect),
							String.valueOf(sectionCorrectTrueFalse) + "/"
									+ String.valueOf(sectionTrueFalse));
					metaData.put("MultipleChoiceSection"
							+ String.valueOf(iPrevSect), String
							.valueOf(sectionCorrectMultipleChoice)
							+ "/" + String.valueOf(sectionMultipleChoice));
				}
				sectionCorrectTrueFalse = 0;
				sectionCorrectMultipleChoice = 0;
				sectionTrueFalse = 0;
				sectionMultipleChoice = 0;
				iPrevSect = arrTestPages[i].iSectionId;
			}

			int numTFQuestions = arrTestPages[i].getNumTFQuestions();
			int numCorrectTFQuestions = arrTestPages[i]
					.getNumCorrectTFQuestions();
			int numMCQuestions = arrTestPages[i].getNumMCQuestions();
			int numCorrectMCQuestions = arrTestPages[i]
					.getNumCorrectMCQuestions();

			totalTrueFalse += numTFQuestions;
			sectionTrueFalse += numTFQuestions;
			totalCorrectTrueFalse += numCorrectTFQuestions;
			sectionCorrectTrueFalse += numCorrectTFQuestions;

			totalMultipleChoice += numMCQuestions;
			sectionMultipleChoice += numMCQuestions;
			totalCorrectMultipleChoice += numCorrectMCQuestions;
			sectionCorrectMultipleChoice += numCorrectMCQuestions;
		}

		if (!bShowScoreOnly && iPrevSect > 0 && bAutoGrade) {
			metaData.put("TrueFalseSection" + String.valueOf(iPrevSect), String
					.valueOf(sectionCorrectTrueFalse)
					+ "/" + String.valueOf(sectionTrueFalse));
			metaData.put("MultipleChoiceSection" + String.valueOf(iPrevSect),
					String.valueOf(sectionCorrectMultipleChoice) + "/"
							+ String.valueOf(sectionMultipleChoice));
		}

		// An unscored test sends Score as -1 only when sendGrades is set; otherwise Score is
		// omitted.
		if (studentScore != -1 && bAutoGrade) {
			metaData.put("Score", String.valueOf(studentScore));
		} else if (sendGrades)
			metaData.put("Score", "-1");

		if (bAutoGrade || sendGrades) {
			metaData.put("PassingGrade", String.valueOf(iPassingGrade));

			metaData.put("TrueFalse", String.valueOf(totalCorrectTrueFalse)
					+ "/" + String.valueOf(totalTrueFalse));

			metaData.put("MultipleChoice", String
					.valueOf(totalCorrectMultipleChoice)
					+ "/" + String.valueOf(totalMultipleChoice));
		}

		// question_num holds the count after the last page, so this is the total number of
		// questions reported.
		metaData.put("NumQuestions", String.valueOf(question_num));

		if (strAllowedTime != "") {
			metaData.put("AllowedTime", strAllowedTime);
			metaData.put("ElapsedTestTime", strElapsedTime);
		}

		if ((iFlags & TEST_FLAG_INCLUDE_VARIABLES) != 0) {
			String varName, varValue;

			// Each variable is sent under its submit name, so a later variable with the same name
			// overwrites an earlier one in metaData.
			for (i = 0; i < nNumVars; i++) {
				varName = getVariableSubmitName(i, arrObjects);

				if ((varValue = getVariableSubmitValue(i, arrObjects)) == "~~~null~~~") {
					varValue = LangSelected.getString("NA");
				}

				metaData.put(varName, varValue);
			}
		}
		return true;
	}

	protected static String strPunct = new String(" !\"#$%'()*+,-./:;=?@[\\]^_`{|}~");

	/**
	 * Escapes only <, > and &; quotes pass through, so "a<b&c" becomes a&lt;b&amp;c.
	 */
	public static String formatXMLString(String string) {
		int i;
		int e = string.length();

		StringBuffer strFixed = new StringBuffer();

		for (i = 0; i < e; i++) {
			switch (string.charAt(i)) {
			case '<':
				strFixed.append("&lt;");
				break;

			case '>':
				strFixed.append("&gt;");
				break;

			case '&':
				strFixed.append("&amp;");
				break;

			default:
				strFixed.append(string.charAt(i));
				break;
			} // end of switch
		} // end of for

		return (strFixed.toString());
	} // end of formatXMLString

	/**
	 * Reads length/2 two-byte chars, so length is a byte count.
	 */
	public static String readString(DataInputStream in, int length)
			throws IOException {
		StringBuffer buffer = new StringBuffer("");
		int i;

		length = length / 2;
		for (i = 0; i < length; i++) {
			buffer.append(in.readChar());
		}
		return (new String(buffer));
	}

	/**
	 * Appends str to the buffer and, in debug mode, also echoes it to standard output.
	 */
	public static void appendString(StringBuffer strResults, String str,
			boolean db) {
		if (db) {
			System.out.print(str);
		}
		strResults.append(str);
	}

	/**
	 * Returns the 1-based position of the named page in the drawn order, matched ignoring case, or
	 * an empty string when the name is absent.
	 */
	public String getRandomPageNumber(String strPageName) {
		for (int nCurPage = 0; nCurPage < iNumPages; nCurPage++) {
			WebTestPage curPage = arrTestPages[nCurPage];
			if (curPage.strPageName.equalsIgnoreCase(strPageName)) {
				return String.valueOf(nCurPage + 1);
			}
		}
		return "";
	}

	/**
	 * Counts pages of section iSect up to and including the match. For example, if the matching
	 * page is the third page of section 2 in the list, the result is 3.
	 */
	public String getRandomSectPageNumber(int iSect, String strPageName) {
		int nCurPage, nPageCounter = 0;

		for (nCurPage = 0; nCurPage < iNumPages; nCurPage++) {
			WebTestPage curPage = arrTestPages[nCurPage];
			if (curPage.iSectionId == iSect) {
				nPageCounter++;
			}

			if (curPage.strPageName.equalsIgnoreCase(strPageName)) {
				return String.valueOf(nPageCounter);
			}
		}
		return "";
	}

	/**
	 * Returns the first index whose page name equals the argument ignoring case, or -1.
	 */
	public int findTestPage(String strPageName) {
		for (int nCurPage = 0; nCurPage < iNumPages; nCurPage++) {
			WebTestPage curPage = arrTestPages[nCurPage];
			if (curPage.strPageName.equalsIgnoreCase(strPageName)) {
				return nCurPage;
			}
		}

		return -1;
	}

	/**
	 * The first page goes back to strPrevPage, and an unknown name goes to the last page; with no
	 * pages the result is null.
	 */
	public String getPrevTestPage(String strPageName) {
		int nCurPage = findTestPage(strPageName);
		if (nCurPage > 0)
			nCurPage--;
		else if (nCurPage == 0) {
			return strPrevPage;
		} else
			nCurPage = iNumPages - 1;
		if (nCurPage >= 0 && nCurPage < iNumPages) {
			return arrTestPages[nCurPage].strPageName;
		}

		return null;
	}

	/**
	 * An unknown name goes to the first page, and the last page yields null because the next index
	 * equals iNumPages.
	 */
	public String getNextTestPage(String strPageName) {
		int nCurPage = findTestPage(strPageName);

		if (nCurPage > -1 && nCurPage < iNumPages)
			nCurPage++;
		else
			nCurPage = 0;

		if (nCurPage >= 0 && nCurPage < iNumPages) {
			return arrTestPages[nCurPage].strPageName;
		}

		return null;
	}

	/**
	 * Returns the first page whose name starts with strRandomBase ignoring case, so with base Quiz
	 * the page quiz2 matches; returns null when none match.
	 */
	public String getRandomPage(String strRandomBase) {
		int i, cb;
		cb = strRandomBase.length();
		for (i = 0; i < iNumPages; i++) {
			// A page name shorter than the base does not match.
			if ((arrTestPages[i].strPageName.regionMatches(true, 0, strRandomBase, 0, cb))) {
				return arrTestPages[i].strPageName;
			}
		}

		return null;
	}

	/**
	 * A name longer than three characters loses a leading var in any case, so VarScore is sent as
	 * Score, while var alone stays var.
	 */
	protected String getVariableSubmitName(int i, ArrObject[] arrObjects) {
		String strName = arrObjects[i].strName;
		if (strName == null)
			strName = "";

		if (strName.length() > 3) {
			if (strName.substring(0, 3).equalsIgnoreCase("var"))
				return strName.substring(3);
			return strName;
		} else
			return strName;
	}

	/**
	 * A value with one of the three listed seven-character prefixes is cut to the text after the
	 * first '|'; without a '|', indexOf gives -1 and the whole value is returned.
	 */
	protected String getVariableSubmitValue(int i, ArrObject[] arrObjects) {
		String strValue = arrObjects[i].strValue;
		if (strValue == null)
			strValue = "";

		if (strValue.length() > 7) {
			String strConstant = strValue.substring(0, 7);
			if (strConstant.equalsIgnoreCase("~~f=1~~") || strConstant.equalsIgnoreCase("~~f=2~~") || strConstant.equalsIgnoreCase("~~f=4~~")) {
				return strValue.substring(strValue.indexOf('|') + 1);
			}
			if (strValue.equalsIgnoreCase("~~~null~~~")) {
				return "";
			}
		}

		return strValue;

	}

	/**
	 * Replaces a Var(name) macro with that variable's submit value, matching the name ignoring
	 * case; other text, or a name that matches no variable, comes back unchanged.
	 */
	protected String getVariableMacroValue(String strMacro, int nNumVars,
			ArrObject[] arrObjects) {
		int i;
		String strMacroType, strMacroVar, strMacroEnd, strMacroValue = strMacro;

		int strMacroLen = strMacro.length();

		// The shortest accepted macro is Var(x), at 6 characters.
		if (strMacroLen >= 6) {
			strMacroType = strMacro.substring(0, 4);
			// Example: for Var(Score), the type part is Var(, the name is Score and the end is ).
			strMacroVar = strMacro.substring(4, strMacroLen - 1);
			strMacroEnd = strMacro.substring(strMacroLen - 1);

			if (strMacroType.equalsIgnoreCase("Var(")
					&& strMacroEnd.equalsIgnoreCase(")")) {
				for (i = 0; i < nNumVars; i++) {
					if (arrObjects[i].strName.equalsIgnoreCase(strMacroVar))
						return getVariableSubmitValue(i, arrObjects);
				}
			}
		}

		return strMacroValue;
	}
}
