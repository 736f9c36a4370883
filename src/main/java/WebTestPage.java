/*
 * Models a test as a tree of section, page and question nodes read from a length-prefixed binary
 * stream, then grades the stored answers and writes them out as text, XML, property and
 * interaction reports. loadTestPage builds the tree recursively. populatePages flattens the pages,
 * drawing random subsets for sections that ask for them. gradeQuestions copies each question's
 * answer from a name/value list into strOurAnswer and scores it through isCorrect, and the report
 * methods then walk the same tree in child order, threading a running question number through
 * their return values. Choice, matching and drag-and-drop questions flagged for individual grading
 * expand into one entry per choice or pair, both in grading and in the reports. Grading must come
 * before reporting because reports read strOurAnswer, and handleInteractions needs the date
 * formatters that loadTestPage creates for question records.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

/**
 * Each instance is one node whose kind is held in iPageType: question leaves have no children, and
 * pages and sections own arrChildren. It is Cloneable so populatePages can copy page nodes, and
 * the copy is shallow, so a clone shares its children and choice array with the original.
 */
public class WebTestPage implements Cloneable {
    /**
     * Question type codes kept in iQuestType. UNKNOWN, the default, is also what pages and
     * sections keep, so the scoring and report walks use iQuestType != UNKNOWN to tell a real
     * question leaf from an empty page.
     */
    public static final int UNKNOWN = 0;
    public static final int TRUEFALSE = 1;
    public static final int MULTCHOICE = 2;
    public static final int SHORTANSWER = 3;
	public static final int ESSAY = 4;
	public static final int FILLBLANK = 5;
	public static final int MATCHING = 6;
	public static final int DRAGDROP = 7;
	public static final int INSTRUCTIONS = 8;
	public static final int HOTSPOT = 9;
	public static final int LIKERT = 10;
	public static final int ORDINAL = 11; 
	public static final int LIKERTTABLE = 12;
	public static final int NUMBERENTRY = 13;
	public static final int MULTIRESPONSE = 14;

	/**
	 * Relationship codes for NUMBERENTRY questions, listed as numbers in strRelationship and
	 * separated by '|'. Every code uses one value from strCorrectAnswer, except BETWEEN_INC and
	 * BETWEEN_EXC, which use two: a lower and an upper bound.
	 */
	public static final int EQUALTO = 1;
	public static final int BETWEEN_INC = 2;
	public static final int BETWEEN_EXC = 3;
	public static final int GREATER_THAN = 4;
	public static final int GREATER_THAN_EQUAL = 5;
	public static final int LESS_THAN = 6;
	public static final int LESS_THAN_EQUAL = 7;
	public static final int NOT_EQUAL_TO = 8;

    /**
     * Record tags. loadTestPage reads one of these as the first int of every record and dispatches
     * on it, throwing IOException for any other value.
     */
    public static final int PAGE_TYPE = 0x50414745;				
	/* Page record */
    public static final int QUESTION_TYPE = 0x4F515354;			
	/* Question record */
    public static final int TESTSECTION_TYPE = 0x54534543;		
	/* Test section record */

	/* Question flags */
	public static final int QUESTION_ALLOW_MULTIPLE = 0x00000001;		/* Students may be allowed to click multiple answers */
	public static final int QUESTION_SHOW_FEEDBACK = 0x00000002;		/* Question has feedback */
	public static final int QUESTION_GRADE_INDIVIDUALLY = 0x00000004;	/* Each entry of the question is graded on its own */
	public static final int QUESTION_PERSIST_ANSWER = 0x00000008;		/* Allow students to persist their answers */
	public static final int QUESTION_SURVEY_QUESTION = 0x00000010;		/* Question is treated as a survey question and is not considered by the scoring */
	public static final int QUESTION_CASESENSITIVE = 0x00400000;		/* Question is scored case sensitive. Only for FILLBLANK */
	public static final int QUESTION_ANY_ANSWER = 0x00800000;			/* Question is correct if any one of the answers matches */

	/**
	 * Holds the record tag read by loadTestPage (PAGE_TYPE, QUESTION_TYPE or TESTSECTION_TYPE),
	 * not a question type; its initial value matches none of the tags.
	 */
	int iPageType = UNKNOWN;
	/**
	 * Set only for page and section records. Question leaves keep zero children and a null array,
	 * and every recursive method tests iNumChildren > 0 to choose between descending and handling
	 * a leaf.
	 */
	int iNumChildren = 0;
	/**
	 * Stays -1 on nodes that never read a question ID, which getQuestionList uses to leave them
	 * out of the ID list.
	 */
	int iQuestId = -1;
	int iQuestType = 0;
	int iQuestFlags = 0;
	/**
	 * Copied down from the enclosing section by loadTestPage; the reports write it only when it is
	 * greater than zero.
	 */
	int iSectionId = 0;
	int iSectionFlags = 0;
	/**
	 * When positive on a section, populatePages picks this many pages at random from the section's
	 * full pool instead of taking all of them.
	 */
	int iNumberRandomPages = 0;
	/**
	 * Multiplies every score and count for this question; the default of 1 applies when the record
	 * ends before the weight field.
	 */
	int iQuestWeight = 1;
	String strPageName = null;
	String strVarName = null;
	String strQuestionText = null;
	String strCorrectAnswer = null;
	/**
	 * Starts as an empty string rather than null, so the indexOf check after loading and the pipe
	 * counting in getMaxScore and handleInteractions work even when the record held no choices
	 * field.
	 */
	String strChoices = "";
	/**
	 * Filled by populateChoicesArray from the '|'-separated strChoices; it remains null when that
	 * string is empty or the choice list was never split.
	 */
	String arrChoices[] = null;
	WebTestPage arrChildren[] = null;
	/**
	 * Weighted score written by gradeQuestions and summed by getScore.
	 */
	int iOurScore = 0;
	/**
	 * The student's raw answer text, set by gradeQuestions or isQuestionCorrect and read by
	 * isCorrect and every report.
	 */
	String strOurAnswer = null;
	/**
	 * Interaction timing for a page with exactly one question child. startInteractions sets
	 * lStartTime, setInteraction adds elapsed milliseconds to lElapsedTime and records
	 * dateInteraction, and handleInteractions hands both to the children.
	 */
	java.util.Date dateInteraction = null;
	long lStartTime = 0;
	long lElapsedTime = 0;
	/**
	 * Created in loadTestPage once a question record's type has been read; handleInteractions
	 * formats interaction dates, times and latencies with them.
	 */
	SimpleDateFormat dateFormatter = null;
	SimpleDateFormat timeFormatter = null;
	SimpleDateFormat date2004Formatter = null;
	/**
	 * Millisecond value of the time 00:00:00 in the default time zone. Adding an elapsed duration
	 * to it and formatting with HH:mm:ss turns, for example, 65000 ms into 00:01:05.
	 */
	long lZeroTime = 0;
	/**
	 * For NUMBERENTRY questions this word joins the relationships, and the value "and" makes
	 * isCorrect stop at the first failing relationship. It is also placed inside a
	 * regular-expression character class to split strCorrectAnswer, so each of its characters acts
	 * as a delimiter.
	 */
	String strSeparator = null;
	/**
	 * For NUMBERENTRY questions, the relationship codes separated by '|', read in step with the
	 * values in strCorrectAnswer.
	 */
	String strRelationship = null;
	String strAdditionalInfo = null;

	/**
	 * Shallow copy from Object.clone: fields are copied but arrays and children are shared, which
	 * populatePages relies on when it places page copies in its output.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Reads one record from input into this node and, for pages and sections, reads each child
	 * record recursively in stream order. The first int is the tag and the second the length of
	 * the fields that follow. A running count of consumed bytes stops further field reads once it
	 * reaches that length, leaving the remaining fields at their defaults.
	 */
	public boolean loadTestPage(DataInputStream input, int iSectionId, String strIndent, boolean bDebug) throws IOException {
		boolean bValid = true;
		int iTotalLength = 0;
		int iLenLength;
		// Debug lines for this record and its children are indented four more spaces than the
		// caller's, so nested records show their depth.
		String strTmpIndent = strIndent + "    ";

		// A section record overwrites this with its own ID below, so the value handed to children
		// is the nearest enclosing section's ID.
		this.iSectionId = iSectionId;
		iPageType = input.readInt();
		// iLenLength counts bytes read after this length word; each later field is read only while
		// that count stays below iTotalLength.
		iTotalLength = input.readInt();
		if (bDebug) System.out.println(strTmpIndent + "iTotalLength = " + String.valueOf(iTotalLength));
		switch (iPageType) {
			case QUESTION_TYPE:
				/* get the question ID */
				iQuestId = input.readInt();
				// Example: with iTotalLength 4 only the question ID follows, so the count reaches
				// 4, bValid turns false and no further fields are read.
				iLenLength = 4;
				if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
				if (bDebug) System.out.println(strTmpIndent + "QuestionID = " + String.valueOf(iQuestId));
				if (bValid) {
					/* get the question type */
					iQuestType = input.readInt();
					iLenLength += 4;
					if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
					// The formatters are made only here, so handleInteractions can format dates
					// only on question records whose type field was present.
					dateFormatter = new SimpleDateFormat ("yyyy/MM/dd");
					timeFormatter = new SimpleDateFormat ("HH:mm:ss");
					date2004Formatter = new SimpleDateFormat ("yyyy-MM-dd");
					lZeroTime = Time.valueOf("00:00:00").getTime();
					if (bDebug) {
						System.out.print(strTmpIndent + "  QuestionType = ");
						if (iQuestType == TRUEFALSE) System.out.println("TRUEFALSE");
						else if (iQuestType == MULTCHOICE) System.out.println("MULTCHOICE");
						else if (iQuestType == SHORTANSWER) System.out.println("SHORTANSWER");
						else if (iQuestType == ESSAY) System.out.println("ESSAY");
						else if (iQuestType == FILLBLANK) System.out.println("FILLBLANK");
						else if (iQuestType == MATCHING) System.out.println("MATCHING");
						else if (iQuestType == DRAGDROP) System.out.println("DRAGDROP");
						else if (iQuestType == INSTRUCTIONS) System.out.println("INSTRUCTIONS");
						else if (iQuestType == HOTSPOT) System.out.println("HOTSPOT");
						else if (iQuestType == ORDINAL) System.out.println("ORDINAL");
						else if (iQuestType == NUMBERENTRY) System.out.println("NUMBERENTRY");
						else if (iQuestType == MULTIRESPONSE) System.out.println("MULTIRESPONSE");
						else System.out.println("UNKNOWN");
					}
				}
				if (bValid) {
					/* get the question flags */
					iQuestFlags = input.readInt();
					iLenLength += 4;
					if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
					if (bDebug) System.out.println(strTmpIndent + "  QuestionFlags = " + String.valueOf(iQuestFlags));
				}
				if (bValid) {
					/* get the page name */
					int iStrLength = input.readInt();
					iLenLength += 4;
					if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
					else {
						strPageName = WebTest.readString(input, iStrLength);
						// The declared string length is added to the count, so the limit check
						// below covers the text as well as its length word.
						iLenLength += iStrLength;
						if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
						if (bDebug) System.out.println(strTmpIndent + "  QuestionName = " + strPageName);
					}
				}
				if (bValid) {
					/* get the variable name */
					int iStrLength = input.readInt();
					iLenLength += 4;
					if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
					else {
						strVarName = WebTest.readString(input, iStrLength);
						iLenLength += iStrLength;
						if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
						if (bDebug) System.out.println(strTmpIndent + "  VarName = " + strVarName);
					}
				}
				if (bValid) {
					/* get the question */
					int iStrLength = input.readInt();
					iLenLength += 4;
					if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
					else {
						strQuestionText = WebTest.readString(input, iStrLength);
						iLenLength += iStrLength;
						if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
						if (bDebug) System.out.println(strTmpIndent + "  QuestionText = " + strQuestionText);
					}
				}
				if (bValid) {
					/* get the correct answer */
					int iStrLength = input.readInt();
					iLenLength += 4;
					if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
					else {
						strCorrectAnswer = WebTest.readString(input, iStrLength);
						iLenLength += iStrLength;
						if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
						if (bDebug) System.out.println(strTmpIndent + "  CorrectAnswer = " + strCorrectAnswer);
					}
				}
				if (bValid) {
					/* get the choices string */
					int iStrLength = input.readInt();
					iLenLength += 4;
					if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
					else {
						strChoices = WebTest.readString(input, iStrLength);
						iLenLength += iStrLength;
						if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
						if (bDebug) System.out.println(strTmpIndent + "  Choices = " + strChoices);
					}
				}
				if (bValid) {
					/* get the question weight */
					iQuestWeight = input.readInt();
					iLenLength += 4;
					if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
					if (bDebug) System.out.println(strTmpIndent + "  QuestionWeight = " + String.valueOf(iQuestWeight));
				}
				if (bValid) {
					/* get the separator between the number and the number value */
					int iStrLength = input.readInt();
					iLenLength += 4;
					if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
					else {
						strSeparator = WebTest.readString(input, iStrLength);
						iLenLength += iStrLength;
						if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
						if (bDebug) System.out.println(strTmpIndent + "  QuestionSeparator = " + strSeparator);
					}
				}
				if (bValid) {
					/* get the number relationship for disallowing answers */
					int iStrLength = input.readInt();
					iLenLength += 4;
					if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
					else {
						strRelationship = WebTest.readString(input, iStrLength);
						iLenLength += iStrLength;
						if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
						if (bDebug) System.out.println(strTmpIndent + "  QuestionRelationship = " + strRelationship);
					}
				}

				if (bValid) {
					/* get the additional info */
					int iStrLength = input.readInt();
					iLenLength += 4;
					if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
					else {
						strAdditionalInfo = WebTest.readString(input, iStrLength);
						iLenLength += iStrLength;
						if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
						if (bDebug) System.out.println(strTmpIndent + "  AdditionalInfo = " + strAdditionalInfo);
					}
				}

				/* Note the choices are in strChoices. They are seperated by the | character */
				if ((iQuestType == MULTCHOICE) ||
					(iQuestType == HOTSPOT) || (iQuestType == MULTIRESPONSE) || (iQuestType == DRAGDROP) || (iQuestType == MATCHING) || 
					(iQuestType == FILLBLANK) || (strChoices.indexOf('|') >= 0))
				{
					// The choice array is built for every listed type, and also for any other type
					// whose choices contain '|'. A TRUEFALSE question with choices True|False, for
					// instance, gets a two-element array, which handleInteractions reads as
					// arrChoices[0].
					populateChoicesArray();
				}
				break;
			case PAGE_TYPE:
				/* Get the name of the page */
				int iStrLength = input.readInt();
				iLenLength = 4;
				if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
				else {
					strPageName = WebTest.readString(input, iStrLength);
					iLenLength += iStrLength;
					if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
					if (bDebug) System.out.println(strTmpIndent + "PageName = " + strPageName);
				}
				if (bValid) {
					iNumChildren = input.readInt();
					iLenLength += 4;
					// A child count of zero or less leaves arrChildren null and reads nothing
					// further.
					if (iNumChildren > 0) {
						arrChildren = new WebTestPage[iNumChildren];
						for (int i = 0; i < iNumChildren; i++) {
							arrChildren[i] = new WebTestPage();
							// Children receive this node's section ID, so questions under a page
							// inherit the enclosing section's ID; each child's return value is not
							// checked.
							arrChildren[i].loadTestPage(input, this.iSectionId, strTmpIndent, bDebug);
						}
					}
				}
				break;
		case TESTSECTION_TYPE:
				/* get the section ID */
				this.iSectionId = input.readInt();
				iLenLength = 4;
				if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
				if (bDebug) System.out.println(strTmpIndent + "SectionID = " + String.valueOf(this.iSectionId));
				if (bValid) {
					/* get the number to randomly pick */
					iNumberRandomPages = input.readInt();
					iLenLength += 4;
					if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
					if (bDebug) System.out.println(strTmpIndent + "  NumberRandom = " + String.valueOf(iNumberRandomPages));
				}
				if (bValid) {
					/* get the section flags */
					iSectionFlags = input.readInt();
					iLenLength += 4;
					if (iLenLength >= iTotalLength) bValid = false;		/* This is the last item -- anything else is invalid */
					if (bDebug) System.out.println(strTmpIndent + "  SectionFlags = " + String.valueOf(iSectionFlags));
				}
				if (bValid) {
					/* get the number of children */
					iNumChildren = input.readInt();
					iLenLength += 4;
					if (iNumChildren > 0)
					{
						arrChildren = new WebTestPage[iNumChildren];
						for (int i = 0; i < iNumChildren; i++) {
							arrChildren[i] = new WebTestPage();
							arrChildren[i].loadTestPage(input, this.iSectionId, strTmpIndent, bDebug);
						}
					}
				}

				break;
			default:
				// An unrecognised tag throws IOException, which propagates out of every enclosing
				// recursive call, so one bad record aborts the whole load.
				throw new IOException();
		}
		return true;
	}
	
	/**
	 * Flattens the tree into arrPages, starting at iOffset, and returns the next free index. Each
	 * PAGE_TYPE node adds a copy of itself after its descendants. bFullPool set to true turns off
	 * random picking, which is how a random section collects its full pool.
	 */
	public int populatePages(WebTestPage arrPages[], int iOffset, int iMaxPages, boolean bFullPool, Random rand) {
		// iTotalIndex is the next free slot in arrPages and is returned so the caller can continue
		// from it.
		int iTotalIndex = iOffset;
		if (iNumChildren > 0) {
			/* A section picking random pages collects all its children first, then picks from them */
			if ((iNumberRandomPages > 0) && !bFullPool) {
				WebTestPage tmpPages[] = null;
				int j = 0;
				int iTotal = 0;
				for (int i = 0; i < iNumChildren; i++) {
					// The pool size must use bFullPool=true so that it matches the number of pages
					// actually gathered below.
					iTotal += arrChildren[i].getNumPages(true);
				}

				// The pool holds every page under this section regardless of nested random
				// settings, and arrUsed marks which pool entries have already been picked.
				tmpPages = new WebTestPage[iTotal];
				boolean arrUsed[] = new boolean[iTotal];
				for (int i = 0; i < iNumChildren; i++) {
					// Children fill the pool with bFullPool true, so they add their whole set of
					// pages and never pick randomly themselves.
					j = arrChildren[i].populatePages(tmpPages, j, iTotal, true, rand);
				}

				for(int i = 0; i < iTotal; i++){
					arrUsed[i] = false;		/* All pages have not been used */
				}

				/* We do NOT handle nested random pages. This is where we handle the randomizing our pages. */
				for(int iRand = 0; iRand < iNumberRandomPages; iRand++) {
					// Picks a pool index, walks down to the nearest unused one, and if index 0 is
					// also used, walks up instead. Example: in a pool of 5 with 2 and 3 used, a
					// pick of 3 moves down to 1; a pick of 0 with 0 used moves up to the first
					// free index.
					int iPickInt = Math.abs(rand.nextInt()) % iTotal;		/* 0 to iTotal - 1 */
					/* make sure we haven't already used this one */
					while ((iPickInt > 0) && arrUsed[iPickInt])
						iPickInt--;
					if (arrUsed[iPickInt]) {
						while ((iPickInt < iTotal - 1) && arrUsed[iPickInt])
							iPickInt++;
					}

					/* add this page to our list */
					arrUsed[iPickInt] = true;
					try {
						// Copies of the picked pages go into the caller's array.
						// getNumPages(false) counts exactly iNumberRandomPages for this section,
						// which is how many copies this loop adds when every clone succeeds.
						arrPages[iTotalIndex] = (WebTestPage) tmpPages[iPickInt].clone();
						iTotalIndex++;
					}
					catch (CloneNotSupportedException e) {
					}
				}
			}
			else {
				/* We aren't random, so just go through and get everything */
				for (int i = 0; i < iNumChildren; i++) {
					// Non-random branch: each child appends its pages in order and returns the
					// next free index, which becomes the start for the next child.
					iTotalIndex = arrChildren[i].populatePages(arrPages, iTotalIndex, iMaxPages, bFullPool, rand);
				}
			}
		}
		// Only page nodes add themselves, after their descendants, and only while room remains
		// under iMaxPages; sections and questions add nothing of their own. Because the copy
		// shares arrChildren, grading the questions under a copied page also grades the tree's own
		// question objects.
		if ((iPageType == PAGE_TYPE) && (iTotalIndex < iMaxPages)) {
			try {
				arrPages[iTotalIndex] = (WebTestPage) clone();
				iTotalIndex++;
			}
			catch (CloneNotSupportedException e) {
			}
		}
		return iTotalIndex;
	}

	/**
	 * Counts the entries populatePages will produce. A random section reports its pick count
	 * unless bFullPool is set, which is the same rule populatePages follows.
	 */
	public int getNumPages(boolean bFullPool) {
		int iTotal = 0;
		// A random section reports its pick count without looking at its children, so its size
		// does not depend on how large the pool is.
		if ((iNumberRandomPages > 0) && !bFullPool)
			return iNumberRandomPages;
		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				iTotal += arrChildren[i].getNumPages(bFullPool);
			}
		}
		// Example: a section holding two pages, neither containing sub-pages, returns 0 + 1 + 1 =
		// 2.
		if (iPageType == PAGE_TYPE) iTotal++;
		return iTotal;
	}
	
	/**
	 * Maximum points for this subtree. Branches sum their children and ignore their own flags, and
	 * survey leaves add nothing. An individually graded leaf earns its weight once per entry: the
	 * '|'-separated choices for choice and hotspot types, and the comma-separated pairs of the
	 * correct answer otherwise. Example: MATCHING with correct answer 1-2,2-1,3-3 and weight 2
	 * gives 3 × 2 = 6. Other question leaves earn their weight once, and empty pages earn 0.
	 */
	public int getMaxScore() {
		int iTotal = 0;
	
		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				iTotal += arrChildren[i].getMaxScore();
			}
		} else
			if (!((iQuestFlags & QUESTION_SURVEY_QUESTION) != 0)) {		/* Do NOT score survey question */
					if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
					int iNumChoices = 1;
					if ((iQuestType == MULTCHOICE) || (iQuestType == HOTSPOT)|| (iQuestType == MULTIRESPONSE)) {
						for (int i = strChoices.indexOf('|'); i != -1; i = strChoices.indexOf('|', i + 1)) {
							iNumChoices++;
						}
					}
					else {
						for (int i = strCorrectAnswer.indexOf(','); i != -1; i = strCorrectAnswer.indexOf(',', i + 1)) {
							iNumChoices++;
						}
					}
					iTotal = iNumChoices * iQuestWeight;
			}
			else {
				if (iQuestType != UNKNOWN) iTotal = iQuestWeight;
			}
		}
		return iTotal;
	}

	/**
	 * Sums iOurScore over non-survey question leaves. iOurScore already includes the weight, so no
	 * weighting is applied here, and the totals mean something only after gradeQuestions has run.
	 */
	public int getScore() {
		int iTotal = 0;
		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				iTotal += arrChildren[i].getScore();
			}
		} else
			if (!((iQuestFlags & QUESTION_SURVEY_QUESTION) != 0) && (iQuestType != UNKNOWN)) {
				iTotal = iOurScore;
		}
		return iTotal;
	}

	/**
	 * A leaf counts as scoreable when it is a survey question, has a weight of zero or less, or
	 * has any type other than SHORTANSWER, ESSAY and LIKERT. A positively weighted short answer,
	 * essay or Likert question makes every ancestor report false. Pages without questions count as
	 * scoreable.
	 */
	public boolean isScoreable() {
		if (iNumChildren > 0) {
			/* We are considired scoreable if ALL our children considier us scoreable, so check the children */
			for (int i = 0; i < iNumChildren; i++) {
				if (arrChildren[i].isScoreable() == false) return false;
			}
		}
		else {
			if ((iQuestFlags & QUESTION_SURVEY_QUESTION) != 0) return true;	/* Semi OK */
			if ((iQuestType == TRUEFALSE) || (iQuestType == MULTCHOICE) || (iQuestType == HOTSPOT)|| 
			    (iQuestType == MATCHING) || (iQuestType == DRAGDROP) ||
			    (iQuestType == FILLBLANK) ||
			    ((iQuestType != SHORTANSWER) && (iQuestType != ESSAY) && (iQuestType != LIKERT))||
			    (iQuestWeight <= 0)) return true;
			else return false;
		}
		return true;
	}

	/**
	 * Scores the whole question from strOurAnswer: 0 or 1 for most types, and the number of
	 * matched pairs for individually graded matching and drag-and-drop. A null or empty answer
	 * scores 0, survey questions score 0, and SHORTANSWER, ESSAY and LIKERT are never marked
	 * correct here.
	 */
	public int isCorrect() {
		// Unless the question is case sensitive, both sides are lowercased before comparing.
		boolean bCaseSensitive = ((iQuestFlags & QUESTION_CASESENSITIVE) != 0);
		boolean bAnyAnswer = ((iQuestFlags & QUESTION_ANY_ANSWER) != 0);
		int iScore = 0;
		String strAnswer = null;
		String strFillBlankAnswer = null;
		String delim = "[\\|]+";

		if ((strOurAnswer == null) || (strOurAnswer.length() == 0)) {
			return 0;
		}

		if ((iQuestFlags & QUESTION_SURVEY_QUESTION) == 0) {		/* Skip survey questions */
		switch (iQuestType) {
			case TRUEFALSE:
			case ORDINAL:
				// True/false and ordinal answers are compared ignoring case, so "true" matches a
				// stored "True".
				if (strOurAnswer.equalsIgnoreCase(strCorrectAnswer)) {
					return 1;
				}
				break;
			case MULTCHOICE:
			case HOTSPOT:
			case MULTIRESPONSE:
				// Choice types need an exact match of the whole answer string, case and order
				// included, so "A,B" does not match a stored "B,A".
				if (strOurAnswer.equals(strCorrectAnswer)) {
					return 1;
				}
				break;
			case FILLBLANK:
				// Fill-in-the-blank: arrChoices holds the accepted answers. With
				// QUESTION_ANY_ANSWER one exact match is enough; otherwise every accepted answer
				// must appear somewhere inside the student's text. Example: with red and blue
				// accepted, the answer "Red and Blue" lowercases to "red and blue", contains both,
				// and scores 1; without the flag, "red" alone scores 0.
				if (bCaseSensitive) strAnswer = strOurAnswer;
				else strAnswer = strOurAnswer.toLowerCase();		/* To simplify we make it lowercase and lowercase all answers */
				for (int i = 0; i < arrChoices.length; i++) {
					if (bCaseSensitive) strFillBlankAnswer = arrChoices[i];
					else strFillBlankAnswer = arrChoices[i].toLowerCase();
					if (bAnyAnswer) {
						if (strAnswer.equals(strFillBlankAnswer)) return 1;
					}
					else {
						if (strAnswer.indexOf(strFillBlankAnswer) == -1) return 0; else iScore = 1;
					}
				}
				break;
			case MATCHING:
				{
					int iEachScore = 0;
					// A comma is appended so each correct pair can be found followed by a comma
					// even when it is the last entry. Example: correct 1-2,2-1 and answer 2-1,1-2
					// become a search for "1-2," and "2-1," in "2-1,1-2,", and both are found.
					String tmpAnswer = strOurAnswer + ',';

					String[] arrCorrect = strCorrectAnswer.split(",");
					for (int i = 0; i < arrCorrect.length; i++)
						if (tmpAnswer.indexOf( arrCorrect[i] + ',') != -1) {
							iEachScore++;
						} else {
							// Without individual grading, one missing pair fails the whole
							// question.
							if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) == 0) return 0;
						}

					// Individually graded matching returns the pair count, for example 2 when two
					// of three pairs are found; otherwise a full match is worth 1.
					if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0)  iScore = iEachScore;
					else iScore = 1;
				}

				break;
			case DRAGDROP:
				{
					int iEachScore = 0;

					// Drag-and-drop: each comma-separated entry of the correct answer may list
					// alternatives separated by '|'. The entry counts when any alternative appears
					// as a whole item in the student's comma list. Example: correct A|B,C with
					// answer B,C matches B for the first entry and C for the second.
					String[] arrCorrect = strCorrectAnswer.split(",");
					for (int i = 0; i < arrCorrect.length; i++)	{
						int scan = 0;
						/* Alternative correct answers are separated by | */
						String[] arrAlternate = arrCorrect[i].split("[|]");

						for (int j = 0; j < arrAlternate.length && scan == 0; j++) {
							if (IsChoiceStrPartOf(arrAlternate[j], strOurAnswer)) {
								scan = 1;
								break;
							}
						}

						if (scan == 1) iEachScore++;
						else if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) == 0) return 0;
					}
					if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) iScore = iEachScore;
					else iScore = 1;
				}
				break;
			case INSTRUCTIONS:
				// Instruction pages score 1 whenever any non-empty answer was recorded.
				iScore = 1;
				break;
			case SHORTANSWER:
			case ESSAY:
			case LIKERT:
				break;
			case NUMBERENTRY:
				{
					// An answer that does not parse as an integer stays -1 and is compared like
					// any other number.
					int iAnswerNumber = -1;

					try {
						iAnswerNumber = Integer.parseInt(strOurAnswer);
					}
					catch (NumberFormatException e) {
					}

					// Relationship codes are split on runs of '|' and the correct values on runs
					// of the separator's characters. iRelationShipIndex walks the values, and the
					// BETWEEN codes use the extra value ahead of it. Example: relationships "2",
					// separator "and", values "5and10" and answer 7 give 7 >= 5 and 7 <= 10, so
					// iScore is 1.
					String arrRelationShip[] = strRelationship.split(delim);
					delim = "[" + strSeparator + "]+";
					String arrCorrect[] = strCorrectAnswer.split(delim);
					int iRelationShipIndex = 0;
					int iCurRelationShip = 0;
					int iCorrectVal = 0;
					// With QUESTION_ANY_ANSWER the first satisfied relationship returns 1 at once.
					// Otherwise the loop runs through every relationship unless the separator is
					// "and", and the result is whatever the last relationship checked set.
					// Example: relationships 1|1, values 3or4, separator or, the flag set and
					// answer 4: the first check fails and the second returns 1.
					for (int iRelationIndex = 0; iRelationIndex < arrRelationShip.length; iRelationIndex++) {
						iCurRelationShip = 0;
						iCorrectVal = 0;
						try {
							// If either text fails to parse, that part stays 0. A relationship
							// code of 0 matches no case below and leaves iScore as it was.
							iCurRelationShip = Integer.parseInt(arrRelationShip[iRelationIndex]);
							iCorrectVal = Integer.parseInt(arrCorrect[iRelationShipIndex]);
						}
						catch (NumberFormatException e) {
						}

						switch(iCurRelationShip)
						{
							case EQUALTO:
								if (iAnswerNumber == iCorrectVal) {
									if (bAnyAnswer) return 1;
									iScore = 1;
								}
								else iScore = 0;
								break;
							case BETWEEN_INC:
								iRelationShipIndex++;		/* Advance to get the other part of it */
								if ((iAnswerNumber >= iCorrectVal) && (iAnswerNumber <= Integer.parseInt(arrCorrect[iRelationShipIndex]))) {
									if (bAnyAnswer) return 1;
									iScore = 1;
								}
								else iScore = 0;
								break;
							case BETWEEN_EXC:
								iRelationShipIndex++;		/* Advance to get the other part of it */
								if ((iAnswerNumber > iCorrectVal) && (iAnswerNumber < Integer.parseInt(arrCorrect[iRelationShipIndex]))) {
									if (bAnyAnswer) return 1;
									iScore = 1;
								}
								else iScore = 0;
								break;
							case GREATER_THAN:
								if (iAnswerNumber > iCorrectVal) {
									if (bAnyAnswer) return 1;
									iScore = 1;
								}
								else iScore = 0;
								break;
							case GREATER_THAN_EQUAL:
								if (iAnswerNumber >= iCorrectVal) {
									if (bAnyAnswer) return 1;
									iScore = 1;
								}
								else iScore = 0;
								break;
							case LESS_THAN:
								if (iAnswerNumber < iCorrectVal) {
									if (bAnyAnswer) return 1;
									iScore = 1;
								}
								else iScore = 0;
								break;
							case LESS_THAN_EQUAL:
								if (iAnswerNumber <= iCorrectVal) {
									if (bAnyAnswer) return 1;
									iScore = 1;
								}
								else iScore = 0;
								break;
							case NOT_EQUAL_TO:
								/* This one is really different all answers are okay except this */
								if (iAnswerNumber != iCorrectVal) {
									if (bAnyAnswer) return 1;
									iScore = 1;
								}
								else iScore = 0;
								break;
						}

						// Moves past the value just used, so the next relationship reads the
						// following value.
						iRelationShipIndex++;

						/* With "and" every relationship must hold, so the first failure ends the check */
						if (strSeparator.equals("and") && (iScore == 0))
							break;
					}
				}
				break;
		}}
		return iScore;
	}

	/**
	 * Scores one entry of an individually graded question. It prints a trace line to standard
	 * output on every call and reads arrChoices[choiceNum] for it, so choiceNum must be a valid
	 * index into arrChoices.
	 */
	public int isCorrect(int choiceNum, String strChoiceAnswer) {
		System.out.println("www isCorrect for " + choiceNum + " " + strChoiceAnswer + " " + iQuestType + " " + arrChoices[choiceNum] + " " + strCorrectAnswer + " " + strChoiceAnswer);

		/* Choice questions graded individually: a choice is right when the user's selection agrees with the correct answer */
		if (((iQuestType == MULTCHOICE) || (iQuestType == HOTSPOT)|| (iQuestType == MULTIRESPONSE)) && ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0)) {
			// Choices store commas as "&#44". They are turned back into commas before being
			// matched against the comma-separated answers.
			boolean bInCorrectChoice = IsChoiceStrPartOf(arrChoices[choiceNum].replaceAll("&#44", ","), strCorrectAnswer);
			// Example: choices A, B and C, correct A,C, student A,B. A is in both and scores 1, B
			// is chosen but not correct and scores 0, C is correct but not chosen and scores 0, so
			// the question totals 1.
			boolean bInUserChoice = IsChoiceStrPartOf(arrChoices[choiceNum].replaceAll("&#44", ","), strChoiceAnswer);

			if (bInCorrectChoice)
			{
				/* It is in the correct choice, if it is in their choice it is okay */
				if (bInUserChoice)
					return 1;
				else
					return 0;
			}
			else
			{
				/* not in correct choice, if it is in THEIR choice it is wrong, otherwise it is right */
				if (bInUserChoice)
					return 0;
				else
					return 1;
			}
		}
		else {
			// For other types, the choice at choiceNum is the pair prefix. The expected
			// "prefix-value" entry cut from the correct answer is compared, ignoring case, with
			// strChoiceAnswer, which callers cut from the student's answer the same way. Example:
			// prefix 1, correct 1-2,2-1 and student pair 1-2 score 1.
			String strTmpAnswer = GetMatchingPairString(GetMatchingPrefix(choiceNum), strCorrectAnswer);

			if ((strChoiceAnswer != null) && (strChoiceAnswer.length() > 0)) {
				if (strChoiceAnswer.equalsIgnoreCase(strTmpAnswer)) return 1;
			}

			return 0;
		}
	}

	/**
	 * Builds a semicolon-terminated list of question IDs in tree order. Individually graded
	 * matching and drag-and-drop questions contribute one "id-n" item per comma-separated correct
	 * pair, so ID 7 with three pairs yields 7-1;7-2;7-3;. Individually graded choice questions
	 * contribute one item per choice. Other questions give just "id;", and leaves that never read
	 * an ID are skipped.
	 */
	public String getQuestionList() {
		String strTmp = "";
		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				strTmp = strTmp + arrChildren[i].getQuestionList();
			}
		}
		else if (iQuestId != -1) {
			String strTempQuestId = new Integer(iQuestId).toString();
			if (((iQuestType == MATCHING) || (iQuestType == DRAGDROP)) && ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0)) {
				int iNumChoices = 1;
				for (int i = strCorrectAnswer.indexOf(','); i != -1; i = strCorrectAnswer.indexOf(',', i + 1)) {
					strTmp = strTmp + strTempQuestId + "-" + new Integer(iNumChoices).toString() + ";";
					iNumChoices++;
				}
				strTmp = strTmp + strTempQuestId + "-" + new Integer(iNumChoices).toString() + ";";
			}
			else if (((iQuestType == MULTCHOICE) || (iQuestType == HOTSPOT)|| (iQuestType == MULTIRESPONSE)) && ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0)) {
				int iNumChoices = arrChoices.length;
				for (int i = 0; i < iNumChoices; i++) {
					strTmp = strTmp + strTempQuestId + "-" + new Integer(i+1).toString() + ";";
				}
			}
			else {
				strTmp = strTmp + strTempQuestId + ';';
			}
		}
		return strTmp;
	}

	/**
	 * Total weight of the true/false questions in the subtree, leaving out survey questions.
	 */
	public int getNumTFQuestions() {
		int iNumQuestions = 0;

		if (!((iQuestFlags & QUESTION_SURVEY_QUESTION) != 0)) {		/* Don't get survey questions */
		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				iNumQuestions += arrChildren[i].getNumTFQuestions();
			}
		}
		else if (iQuestType == TRUEFALSE) iNumQuestions = iQuestWeight;
		}
		return iNumQuestions;
	}

	/**
	 * Weighted count of true/false questions answered correctly. isCorrect() returns 0 or 1 for
	 * true/false, so each question adds either 0 or its weight.
	 */
	public int getNumCorrectTFQuestions() {
		int iNumQuestions = 0;

		if (!((iQuestFlags & QUESTION_SURVEY_QUESTION) != 0)) {		/* Don't get survey questions */
		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				iNumQuestions += arrChildren[i].getNumCorrectTFQuestions();
			}
		}
		else if (iQuestType == TRUEFALSE) iNumQuestions = isCorrect() * iQuestWeight;
		}
		return iNumQuestions;
	}

	/**
	 * Number of gradable entries among choice, number, fill-in, matching and drag-and-drop
	 * questions, each multiplied by the weight. Individually graded ones count their arrChoices
	 * entries, so a matching question with four choices and weight 2 adds 8. Other types,
	 * true/false included, add nothing.
	 */
	public int getNumMCQuestions() {
		int iNumQuestions = 0;

		if (!((iQuestFlags & QUESTION_SURVEY_QUESTION) != 0)) {		/* Don't get survey questions */
		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				iNumQuestions += arrChildren[i].getNumMCQuestions();
			}
		}
		else
			switch (iQuestType) {
				case FILLBLANK:
				case MATCHING:
				case DRAGDROP:
					iNumQuestions = 1;
					if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
						iNumQuestions = arrChoices.length;
				}
				iNumQuestions *= iQuestWeight;
				break;
				case MULTCHOICE:
				case HOTSPOT:
				case NUMBERENTRY:
				case MULTIRESPONSE:
					iNumQuestions = 1;
					if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
						iNumQuestions = arrChoices.length;
					}

					iNumQuestions *= iQuestWeight;
					break;
		}
		}
		return iNumQuestions;
	}

	/**
	 * This is the correct count that pairs with getNumMCQuestions.
	 */
	public int getNumCorrectMCQuestions() {
		int iNumQuestions = 0;

		if (!((iQuestFlags & QUESTION_SURVEY_QUESTION) != 0)) {		/* Don't get survey questions */
		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				iNumQuestions += arrChildren[i].getNumCorrectMCQuestions();
			}
		}
		else
			switch (iQuestType) {
				case FILLBLANK:
				case MATCHING:
				case DRAGDROP:
					// Individually graded fill-in, matching and drag-and-drop questions score each
					// choice separately, cutting that choice's pair out of the student's answer by
					// its prefix.
					if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
						int iArrLen = arrChoices.length;
						for (int iTempQuest = 0; iTempQuest < iArrLen; iTempQuest++) {
							// Each entry is cut out of the user's answer by its choice prefix.
							iNumQuestions += isCorrect(iTempQuest, GetMatchingPairString(GetMatchingPrefix(iTempQuest), strOurAnswer));
						}
					}
					else {
						// Otherwise the whole-question score is used, which for these types
						// without individual grading is 0 or 1.
						iNumQuestions = isCorrect();
				}
				iNumQuestions *= iQuestWeight;
				break;
				case MULTCHOICE:
				case HOTSPOT:
				case NUMBERENTRY:
				case MULTIRESPONSE:
					if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
						int iArrLen = arrChoices.length;
						for (int iTempQuest = 0; iTempQuest < iArrLen; iTempQuest++) {
							// Choice types pass the student's whole answer, since isCorrect(int,
							// String) checks one choice's membership in it.
							iNumQuestions += isCorrect(iTempQuest, strOurAnswer);
						}
					}
					else iNumQuestions = isCorrect();
					iNumQuestions *= iQuestWeight;
					break;
		}
		}
		return iNumQuestions;
	}

	/**
	 * True when some non-survey question below has a variable name equal to strTest, ignoring
	 * case; the search stops at the first match.
	 */
	public boolean isQuestionOnPage(String strTest) {
		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				if (arrChildren[i].isQuestionOnPage(strTest)) return true;
			}
		}
		else if ((iQuestType != UNKNOWN) && !((iQuestFlags & QUESTION_SURVEY_QUESTION) != 0) && strTest.equalsIgnoreCase(strVarName)) {		/* Skip survey questions */
			return true;
		}
		return false;
	}

	/**
	 * Returns the unweighted score summed over the non-survey question leaves whose variable name
	 * equals strTest, ignoring case, with strValue taken as the student's answer.
	 */
	public int isQuestionCorrect(String strTest, String strValue) {
		int iScore = 0;
		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				iScore += arrChildren[i].isQuestionCorrect(strTest, strValue);
			}
		}
		else if (!((iQuestFlags & QUESTION_SURVEY_QUESTION) != 0) && (iQuestType != UNKNOWN)) {		/* Skip survey questions */
			strOurAnswer = strValue;
			if (strTest.equalsIgnoreCase(strVarName)) {
				// Individually graded non-choice types score each comma-separated correct pair by
				// cutting the matching pair from the answer; choice types score each choice
				// against the whole answer.
				if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
					if ((iQuestType != MULTCHOICE) && (iQuestType != HOTSPOT)&& (iQuestType != MULTIRESPONSE)) {
						int iNumChoices = 1;
						for (int i = strCorrectAnswer.indexOf(','); i != -1; i = strCorrectAnswer.indexOf(',', i + 1)) {
							iNumChoices++;
						}
						for (int i = 0; i < iNumChoices; i++) {
							iScore += isCorrect(i, GetMatchingPairString(GetMatchingPrefix(i), strOurAnswer));
						}
					}
					else {
						int iArrLen = arrChoices.length;
						for (int i = 0; i < iArrLen; i++) {
							iScore += isCorrect(i, strOurAnswer);
						}
					}
				}
				else iScore = isCorrect();
			}
		}
		return iScore;
	}

	/**
	 * Clears the stored answer and score on every node. On each question leaf it then stores the
	 * value of the first entry, among the first iNumAnswers, whose strName equals strVarName
	 * ignoring case. Non-survey questions are scored through isCorrect and the result multiplied
	 * by iQuestWeight; survey questions keep their answer but score 0.
	 */
	public void gradeQuestions(ArrObject arrAnswers[], int iNumAnswers, boolean bDebug) {
		strOurAnswer = null;
		iOurScore = 0;
		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				arrChildren[i].gradeQuestions(arrAnswers, iNumAnswers, bDebug);
			}
		}
		else if (iQuestType != UNKNOWN) {
			for (int i = 0; i < iNumAnswers; i++) {
				if (arrAnswers[i].strName.equalsIgnoreCase(strVarName)) {
					strOurAnswer = arrAnswers[i].strValue;
					break;
				}
			}
			if (!((iQuestFlags & QUESTION_SURVEY_QUESTION) != 0)) {		/* Skip survey questions */
				// Individually graded questions sum one score per entry. For non-choice types the
				// entry count comes from the commas in the correct answer, and each entry's pair
				// is cut from the student's answer by its choice prefix.
				if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
					if ((iQuestType != MULTCHOICE) && (iQuestType != HOTSPOT)&& (iQuestType != MULTIRESPONSE)) {
						int iNumChoices = 1;
						for (int i = strCorrectAnswer.indexOf(','); i != -1; i = strCorrectAnswer.indexOf(',', i + 1)) {
							iNumChoices++;
						}
						System.out.println("  strCorrectAnswer " + strCorrectAnswer + " " + iNumChoices);
						for (int i = 0; i < iNumChoices; i++) {
							String strTmpMatchPrefix = GetMatchingPrefix(i);
							System.out.println("  MatchingPrefix " + strTmpMatchPrefix);
							String strGetMatchingPair = GetMatchingPairString(strTmpMatchPrefix, strOurAnswer);
							System.out.println("  MatchingPair " + strGetMatchingPair);
							iOurScore += isCorrect(i, strGetMatchingPair);
						}
					}
					else {
						int iArrLen = arrChoices.length;
						for (int i = 0; i < iArrLen; i++) {
							iOurScore += isCorrect(i, strOurAnswer);
						}
					}
				}
				else iOurScore = isCorrect();
				// Example: three matched pairs out of four, with weight 2, give iOurScore 6.
				iOurScore *= iQuestWeight;
			}
		}
	}

	/**
	 * Appends a plain text report and returns the last question number used. An individually
	 * graded question takes one number per entry, so numbering continues across them.
	 * bAutoGrade selects the report that shows right and wrong marks and the correct answer.
	 */
	public int createTextResults(int iTempQuestionNumber, boolean bAutoGrade, StringBuffer buff, TitleMgrStrings LangSelected, boolean bDebug) {
		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				iTempQuestionNumber = arrChildren[i].createTextResults(iTempQuestionNumber, bAutoGrade, buff, LangSelected, bDebug);
			}
		}
		else if (iQuestType != UNKNOWN) {
			// The number is increased before the header, so the first question printed gets the
			// caller's number plus one.
			iTempQuestionNumber++;
			WebTest.appendString(buff, LangSelected.getString("Q") + iTempQuestionNumber + "\r\n", bDebug);
			WebTest.appendString(buff, strQuestionText + "\r\n", bDebug);
			switch (iQuestType) {
				case TRUEFALSE:
				case MULTCHOICE:
				case HOTSPOT:
				case ORDINAL:
				case LIKERTTABLE:
				case MULTIRESPONSE:
					// Graded report of an individually graded choice question: one numbered entry
					// per choice, labelled with one of four localized strings according to whether
					// the choice is in the correct answer and whether the student chose it. Each
					// choice after the first takes the next number, so three choices starting at
					// Q5 print as Q5, Q6 and Q7, and 7 is returned.
					if (bAutoGrade && ((iQuestFlags & QUESTION_SURVEY_QUESTION) == 0)) {		/* Survey questions are not graded */
						if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
							int iArrLen = arrChoices.length;
							for (int i = 0; i < iArrLen; i++) {
								boolean bInCorrectChoice = IsChoiceStrPartOf(arrChoices[i].replaceAll("&#44", ","), strCorrectAnswer);
								boolean bInUserChoice = IsChoiceStrPartOf(arrChoices[i].replaceAll("&#44", ","), strOurAnswer);
								if (bInCorrectChoice)
								{
									if (bInUserChoice)
										WebTest.appendString(buff, LangSelected.getString("YACS") + arrChoices[i] + "\r\n", bDebug);
									else
										WebTest.appendString(buff, LangSelected.getString("YAINS") + arrChoices[i] + "\r\n", bDebug);
								}
								else
								{
									if (bInUserChoice)
										WebTest.appendString(buff, LangSelected.getString("YAIS") + arrChoices[i] + "\r\n", bDebug);
									else
										WebTest.appendString(buff, LangSelected.getString("YACNS") + arrChoices[i] + "\r\n", bDebug);
								}

								if (i < iArrLen - 1) {
									iTempQuestionNumber++;
									WebTest.appendString(buff, "\r\n", bDebug);
									WebTest.appendString(buff, LangSelected.getString("Q") + iTempQuestionNumber + "\r\n", bDebug);
									WebTest.appendString(buff, strQuestionText + "\r\n", bDebug);
								}
							}
						}
						else {
							// Whole-question result: a correct answer is echoed after one label.
							// Otherwise the student's answer, or the NA string when it is empty,
							// is followed by the correct answer on its own line.
							if (isCorrect() > 0) {
								WebTest.appendString(buff, LangSelected.getString("YAC") + strOurAnswer + "\r\n", bDebug);
							} else {
								WebTest.appendString(buff, LangSelected.getString("YA"), bDebug);
								if ((strOurAnswer == null) || (strOurAnswer.length() == 0)) WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
								else WebTest.appendString(buff, strOurAnswer, bDebug);
								WebTest.appendString(buff, "\r\n" + LangSelected.getString("CA") + strCorrectAnswer + "\r\n", bDebug);
							}
						}
					}
					else if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
						// Ungraded listing for individual grading: a selected choice is printed as
						// it is, and an unselected one is prefixed with the NA string, numbering
						// each as in the graded branch.
						int iArrLen = arrChoices.length;
						for (int i = 0; i < iArrLen; i++) {
							if (IsChoiceStrPartOf(arrChoices[i].replaceAll("&#44", ","), strOurAnswer))
								WebTest.appendString(buff, arrChoices[i] + "\r\n", bDebug);
							else
								WebTest.appendString(buff, LangSelected.getString("NA") + ", " + arrChoices[i] + "\r\n", bDebug);
							if (i < iArrLen - 1) {
								iTempQuestionNumber++;
								WebTest.appendString(buff, "\r\n", bDebug);
								WebTest.appendString(buff, LangSelected.getString("Q") + iTempQuestionNumber + "\r\n", bDebug);
								WebTest.appendString(buff, strQuestionText + "\r\n", bDebug);
							}
						}
					}
					else {
						WebTest.appendString(buff, LangSelected.getString("YA"), bDebug);
						if ((strOurAnswer != null) && (strOurAnswer.length() != 0)) {
							WebTest.appendString(buff, strOurAnswer, bDebug);
						} else {
							WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
						}
						WebTest.appendString(buff, "\r\n", bDebug);
					}
					break;
				case SHORTANSWER:
				case ESSAY:
				case LIKERT:
					WebTest.appendString(buff, LangSelected.getString("YA"), bDebug);
					// The literal ~~~null~~~ is treated as no answer, the same as null or an empty
					// string.
					if ((strOurAnswer == null) || (strOurAnswer.length() == 0) || strOurAnswer.equalsIgnoreCase("~~~null~~~")) {
						WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
					} else {
						WebTest.appendString(buff, strOurAnswer, bDebug);
					}
					WebTest.appendString(buff, "\r\n", bDebug);
					break;
				case FILLBLANK:
					if (bAutoGrade && ((iQuestFlags & QUESTION_SURVEY_QUESTION) == 0)) {		/* Survey questions are not graded */
						if (isCorrect() > 0) {
							WebTest.appendString(buff, LangSelected.getString("YAC") + strOurAnswer + "\r\n", bDebug);
						} else {
							boolean bAnyAnswer = ((iQuestFlags & QUESTION_ANY_ANSWER) != 0);
							String strJoinWord1 = null;
							if (bAnyAnswer)
								strJoinWord1 = " " + LangSelected.getString("Or") + " ";
							else
								strJoinWord1 = " " + LangSelected.getString("And") + " ";
							// Alternatives separated by '|' are shown joined with the localized Or
							// word under QUESTION_ANY_ANSWER and with the And word otherwise, so
							// red|blue reads as red, the joining word, then blue.
							String strPrintCorrectAnswer = strCorrectAnswer.replaceAll("[|]", strJoinWord1);
							WebTest.appendString(buff, LangSelected.getString("YA"), bDebug);
							if ((strOurAnswer == null) || (strOurAnswer.length() == 0) || strOurAnswer.equalsIgnoreCase("~~~null~~~")) {
								WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
							} else {
								WebTest.appendString(buff, strOurAnswer, bDebug);
							}
							WebTest.appendString(buff, "\r\n" + LangSelected.getString("CA") + strPrintCorrectAnswer + "\r\n", bDebug);
						}
					}
					else {
						WebTest.appendString(buff, LangSelected.getString("YA"), bDebug);
						if ((strOurAnswer == null) || (strOurAnswer.length() == 0) || strOurAnswer.equalsIgnoreCase("~~~null~~~")) {
							WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
						} else {
							WebTest.appendString(buff, strOurAnswer, bDebug);
						}
						WebTest.appendString(buff, "\r\n", bDebug);
					}
					break;
				case MATCHING:
				case DRAGDROP:
					{
						// The number of entries is the count of comma-separated pairs in the
						// correct answer, so 1-2,2-1,3-3 gives 3.
						int iNumChoices = 1;
						for (int i = strCorrectAnswer.indexOf(','); i != -1; i = strCorrectAnswer.indexOf(',', i + 1)) {
							iNumChoices++;
						}
						if (bAutoGrade) {
							if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
								for (int i = 0; i < iNumChoices; i++) {
									String strTmpMatchPrefix = GetMatchingPrefix(i);
									// Each entry's pair is cut from the student's answer by the
									// choice at that index; an entry whose pair is missing prints
									// the NA string.
									String strTmpAnswer = GetMatchingPairString(strTmpMatchPrefix, strOurAnswer);
									if (isCorrect(i, strTmpAnswer) > 0) {
										WebTest.appendString(buff, LangSelected.getString("YAC") + strTmpAnswer + "\r\n", bDebug);
									} else {
										WebTest.appendString(buff, LangSelected.getString("YA"), bDebug);
										if ((strTmpAnswer == null) || (strTmpAnswer.length() == 0))
											WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
										else
											WebTest.appendString(buff, strTmpAnswer, bDebug);
										// For a wrong entry, the expected pair is cut from the
										// correct answer with the same prefix and printed as the
										// correct answer.
										strTmpAnswer = GetMatchingPairString(strTmpMatchPrefix, strCorrectAnswer);
										WebTest.appendString(buff, "\r\n" + LangSelected.getString("CA") + strTmpAnswer + "\r\n", bDebug);
									}

									if (i < iNumChoices - 1) {
										iTempQuestionNumber++;
										WebTest.appendString(buff, "\r\n", bDebug);
										WebTest.appendString(buff, LangSelected.getString("Q") + iTempQuestionNumber + "\r\n", bDebug);
										WebTest.appendString(buff, strQuestionText + "\r\n", bDebug);
									}
								}
							}
							else if (isCorrect() > 0) {
								WebTest.appendString(buff, LangSelected.getString("YAC") + strOurAnswer + "\r\n", bDebug);
							} else {
								WebTest.appendString(buff, LangSelected.getString("YA"), bDebug);
								if ((strOurAnswer == null) || (strOurAnswer.length() == 0)) {
									WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
								} else {
									// The student's pairs are printed in prefix order,
									// comma-separated, with the NA string standing for any missing
									// pair.
									for (int i = 0; i < iNumChoices; i++) {
										String strTmpAnswer = GetMatchingPairString(GetMatchingPrefix(i), strOurAnswer);
										if ((strTmpAnswer == null) || (strTmpAnswer.length() == 0))
											WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
										else
											WebTest.appendString(buff, strTmpAnswer, bDebug);
										if (i < iNumChoices - 1) WebTest.appendString(buff, ",", bDebug);
									}
								}
								WebTest.appendString(buff, "\r\n" + LangSelected.getString("CA") + strCorrectAnswer + "\r\n", bDebug);
							}
						}
						else if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
							for (int i = 0; i < iNumChoices; i++) {
								String strTmpAnswer = GetMatchingPairString(GetMatchingPrefix(i), strOurAnswer);
								WebTest.appendString(buff, LangSelected.getString("YA"), bDebug);
								if ((strTmpAnswer == null) || (strTmpAnswer.length() == 0))
									WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
								else
									WebTest.appendString(buff, strTmpAnswer, bDebug);
								WebTest.appendString(buff, "\r\n", bDebug);

								if (i < iNumChoices - 1) {
									iTempQuestionNumber++;
									WebTest.appendString(buff, "\r\n", bDebug);
									WebTest.appendString(buff, LangSelected.getString("Q") + iTempQuestionNumber + "\r\n", bDebug);
									WebTest.appendString(buff, strQuestionText + "\r\n", bDebug);
								}
							}
						}
						else {
							WebTest.appendString(buff, LangSelected.getString("YA"), bDebug);
							if ((strOurAnswer == null) || (strOurAnswer.length() == 0)) {
								WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
							} else {
								for (int i = 0; i < iNumChoices; i++) {
									String strTmpAnswer = GetMatchingPairString(GetMatchingPrefix(i), strOurAnswer);
									if ((strTmpAnswer == null) || (strTmpAnswer.length() == 0))
										WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
									else
										WebTest.appendString(buff, strTmpAnswer, bDebug);
									if (i < iNumChoices - 1) WebTest.appendString(buff, ",", bDebug);
								}
							}
							WebTest.appendString(buff, "\r\n" + LangSelected.getString("CA") + strCorrectAnswer + "\r\n", bDebug);
						}
					}
					break;
				case NUMBERENTRY:
					if (bAutoGrade && ((iQuestFlags & QUESTION_SURVEY_QUESTION) == 0)) {		/* Survey questions are not graded */
						if (isCorrect() > 0) {
							WebTest.appendString(buff, LangSelected.getString("YAC") + strOurAnswer + "\r\n", bDebug);
						} else {
							// A wrong number entry shows the correct answer as the readable
							// condition built by GetNumberEntryResultString, such as "= 3 or > 7".
							String strPrintCorrectAnswer = GetNumberEntryResultString(LangSelected);
							WebTest.appendString(buff, LangSelected.getString("YA"), bDebug);
							if ((strOurAnswer == null) || (strOurAnswer.length() == 0) || strOurAnswer.equalsIgnoreCase("~~~null~~~")) {
								WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
							} else {
								WebTest.appendString(buff, strOurAnswer, bDebug);
							}
							WebTest.appendString(buff, "\r\n" + LangSelected.getString("CA") + strPrintCorrectAnswer + "\r\n", bDebug);
						}
					}
					else {
						WebTest.appendString(buff, LangSelected.getString("YA"), bDebug);
						if ((strOurAnswer == null) || (strOurAnswer.length() == 0) || strOurAnswer.equalsIgnoreCase("~~~null~~~")) {
							WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
						} else {
							WebTest.appendString(buff, strOurAnswer, bDebug);
						}
						WebTest.appendString(buff, "\r\n", bDebug);
					}
					break;
			}

			// Every question, including an individually graded one after its last entry, ends with
			// a blank line.
			WebTest.appendString(buff, "\r\n", bDebug);
		}
		return iTempQuestionNumber;
	}
	
	/**
	 * Appends one XML question element per question leaf, with more for individually graded types,
	 * and returns the last question number used, numbering as createTextResults does. Question
	 * text and most answers go through WebTest.formatXMLString before being written.
	 */
	public int createXMLResults(int iTempQuestionNumber, boolean bAutoGrade, StringBuffer buff, TitleMgrStrings LangSelected, boolean bDebug) {
		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				iTempQuestionNumber = arrChildren[i].createXMLResults(iTempQuestionNumber, bAutoGrade, buff, LangSelected, bDebug);
			}
		}
		else if (iQuestType != UNKNOWN) {
				iTempQuestionNumber++;
				WebTest.appendString(buff, "\t<question>\r\n", bDebug);
				WebTest.appendString(buff, "\t\t<questionnumber>" + iTempQuestionNumber + "</questionnumber>\r\n", bDebug);
				String tempQuestionText = WebTest.formatXMLString(strQuestionText);
				WebTest.appendString(buff, "\t\t<questiontext>" + tempQuestionText + "</questiontext>\r\n", bDebug);
				WebTest.appendString(buff, "\t\t<id>" + iQuestId + "</id>\r\n", bDebug);
				if (iSectionId > 0) WebTest.appendString(buff, "\t\t<sectionref>" + iSectionId + "</sectionref>\r\n", bDebug);
				WebTest.appendString(buff, "\t\t<id>" + iQuestId + "</id>\r\n", bDebug);

				if (!((iQuestFlags & QUESTION_SURVEY_QUESTION) != 0)) {		/* Don't print out max score for survey questions */
					// On a leaf, getMaxScore gives the weight, or the weight times the number of
					// entries for individually graded questions.
					int iMaxScore = getMaxScore();
					WebTest.appendString(buff, "\t\t<questionweight>" + iMaxScore + "</questionweight>\r\n", bDebug);
				}

				if ((iQuestType == TRUEFALSE) || (iQuestType == MULTCHOICE) || (iQuestType == HOTSPOT)|| (iQuestType == MULTIRESPONSE)){
					// Individually graded choice questions write one element per choice. Between
					// choices the current element is closed and a new one opened with the next
					// number, text, ID and section; the final closing tag comes after the type
					// branches. Inside this loop only MULTCHOICE and MULTIRESPONSE get their own
					// type name, and every other type is written as HOTSPOT.
					if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
						int iArrLen = arrChoices.length;
						for (int i = 0; i < iArrLen; i++) {
						if (iQuestType == MULTCHOICE)
							WebTest.appendString(buff, "\t\t<questiontype>MULTIPLECHOICE</questiontype>\r\n", bDebug);
						else if (iQuestType == MULTIRESPONSE)
							WebTest.appendString(buff, "\t\t<questiontype>MULTIPLERESPONSE</questiontype>\r\n", bDebug);
						else
							WebTest.appendString(buff, "\t\t<questiontype>HOTSPOT</questiontype>\r\n", bDebug);
						if (bAutoGrade) WebTest.appendString(buff, "\t\t<correctanswer>" + strCorrectAnswer + "</correctanswer>\r\n", bDebug);
						WebTest.appendString(buff, "\t\t<answer>", bDebug);
						// The answer shows the choice when the student selected it, and the NA
						// string followed by the choice otherwise.
						if (IsChoiceStrPartOf(arrChoices[i].replaceAll("&#44", ","), strOurAnswer))
							WebTest.appendString(buff, LangSelected.getString("YA") + arrChoices[i] + "\r\n", bDebug);
						else
							WebTest.appendString(buff, LangSelected.getString("YA") + LangSelected.getString("NA") + ", " + arrChoices[i] + "\r\n", bDebug);
						WebTest.appendString(buff, "</answer>\r\n", bDebug);

						if (i < iArrLen - 1) {
							iTempQuestionNumber++;
							WebTest.appendString(buff, "\t</question>\r\n", bDebug);
							WebTest.appendString(buff, "\t<question>\r\n", bDebug);
							WebTest.appendString(buff, "\t\t<questionnumber>" + iTempQuestionNumber + "</questionnumber>\r\n", bDebug);
							WebTest.appendString(buff, "\t\t<questiontext>" + tempQuestionText + "</questiontext>\r\n", bDebug);
							WebTest.appendString(buff, "\t\t<id>" + iQuestId + "</id>\r\n", bDebug);
							if (iSectionId > 0) WebTest.appendString(buff, "\t\t<sectionref>" + iSectionId + "</sectionref>\r\n", bDebug);
							}
						}
					}
					else {
						if (iQuestType == TRUEFALSE) WebTest.appendString(buff, "\t\t<questiontype>TRUEFALSE</questiontype>\r\n", bDebug);
						else if (iQuestType == MULTIRESPONSE)
							WebTest.appendString(buff, "\t\t<questiontype>MULTIPLERESPONSE</questiontype>\r\n", bDebug);
						else if (iQuestType == MULTCHOICE) WebTest.appendString(buff, "\t\t<questiontype>MULTIPLECHOICE</questiontype>\r\n", bDebug);
						else WebTest.appendString(buff, "\t\t<questiontype>HOTSPOT</questiontype>\r\n", bDebug);
						if (bAutoGrade && (!((iQuestFlags & QUESTION_SURVEY_QUESTION) != 0)))  {		/* Don't print out survey questions */
							String strTmp = WebTest.formatXMLString(strCorrectAnswer);
							WebTest.appendString(buff, "\t\t<correctanswer>" + strTmp + "</correctanswer>\r\n", bDebug);
						}
						WebTest.appendString(buff, "\t\t<answer>", bDebug);
						if ((strOurAnswer != null) && (strOurAnswer.length() != 0)) {
							String strTmp = WebTest.formatXMLString(strOurAnswer);
							WebTest.appendString(buff, strTmp, bDebug);
						} 
						else {
							WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
						}
						WebTest.appendString(buff, "</answer>\r\n", bDebug);
					}
				} 
				else if (iQuestType == LIKERT || iQuestType == ORDINAL) {
					if (iQuestType == LIKERT) WebTest.appendString(buff, "\t\t<questiontype>LIKERT</questiontype>\r\n", bDebug);
					else WebTest.appendString(buff, "\t\t<questiontype>ORDINAL</questiontype>\r\n", bDebug);
					WebTest.appendString(buff, "\t\t<answer>", bDebug);
					if ((strOurAnswer == null) || (strOurAnswer.length() == 0) || strOurAnswer.equalsIgnoreCase("~~~null~~~")) {
						WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
					} else {
						String strTmp = WebTest.formatXMLString(strOurAnswer);
						WebTest.appendString(buff, strTmp, bDebug);
					}
					WebTest.appendString(buff, "</answer>\r\n", bDebug);
				}
				else if (iQuestType == SHORTANSWER || iQuestType == ESSAY) {
					if (iQuestType == SHORTANSWER) WebTest.appendString(buff, "\t\t<questiontype>SHORTANSWER</questiontype>\r\n", bDebug);
					else WebTest.appendString(buff, "\t\t<questiontype>ESSAY</questiontype>\r\n", bDebug);

					WebTest.appendString(buff, "\t\t<answer>", bDebug);
					if ((strOurAnswer == null) || (strOurAnswer.length() == 0) || strOurAnswer.equalsIgnoreCase("~~~null~~~")) {
						WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
					} 
					else {
						String strTmp = WebTest.formatXMLString(strOurAnswer);
						WebTest.appendString(buff, strTmp, bDebug);
					}
					WebTest.appendString(buff, "</answer>\r\n", bDebug);
				} 
				else if (iQuestType == FILLBLANK) {
					WebTest.appendString(buff, "\t\t<questiontype>FILLBLANK</questiontype>\r\n", bDebug);

					if (bAutoGrade && (!((iQuestFlags & QUESTION_SURVEY_QUESTION) != 0))) {		/* Don't print out survey questions */
						String strTmp;
						// Only the first accepted answer, the text before the first '|', is
						// written as the correct answer, so red|blue reports red.
						int nSep = strCorrectAnswer.indexOf('|');
						if (nSep >= 0) strTmp = strCorrectAnswer.substring(0, nSep);
						else strTmp = strCorrectAnswer;
						WebTest.appendString(buff, "\t\t<correctanswer>", bDebug);
						strTmp = WebTest.formatXMLString(strTmp);
						WebTest.appendString(buff, strTmp, bDebug);
						WebTest.appendString(buff, "</correctanswer>\r\n", bDebug);
					}

					WebTest.appendString(buff, "\t\t<answer>", bDebug);
					if ((strOurAnswer == null) || (strOurAnswer.length() == 0) || strOurAnswer.equalsIgnoreCase("~~~null~~~")) {
						WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
					} 
					else {
						String strTmp = WebTest.formatXMLString(strOurAnswer);
						WebTest.appendString(buff, strTmp, bDebug);
					}
					WebTest.appendString(buff, "</answer>\r\n", bDebug);
				}  
				else if ((iQuestType == MATCHING) || (iQuestType == DRAGDROP)) {
					int iNumChoices = 1;
					for (int i = strCorrectAnswer.indexOf(','); i != -1; i = strCorrectAnswer.indexOf(',', i + 1)) {
						iNumChoices++;
					}
					if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
						for (int i = 0; i < iNumChoices; i++) {
							String strTmpMatchPrefix = GetMatchingPrefix(i);
							// For each pair, the correct entry and the student's entry are both
							// cut out by the choice prefix at that index.
							String strTmpAnswer = GetMatchingPairString(strTmpMatchPrefix, strCorrectAnswer);
							String strTmpAnswerResult;
							if (iQuestType == MATCHING) 
								WebTest.appendString(buff, "\t\t<questiontype>MATCHING</questiontype>\r\n", bDebug);
							else 
								WebTest.appendString(buff, "\t\t<questiontype>DRAGDROP</questiontype>\r\n", bDebug);
							if (bAutoGrade) WebTest.appendString(buff, "\t\t<correctanswer>" + strTmpAnswer + "</correctanswer>\r\n", bDebug);
							WebTest.appendString(buff, "\t\t<answer>", bDebug);
							strTmpAnswerResult = GetMatchingPairString(strTmpMatchPrefix, strOurAnswer);

							if ((strTmpAnswerResult == null) || (strTmpAnswerResult.length() == 0))
								WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
							else
								WebTest.appendString(buff, WebTest.formatXMLString(strTmpAnswerResult), bDebug);

							WebTest.appendString(buff, "</answer>\r\n", bDebug);

							if (i < iNumChoices - 1) {
								iTempQuestionNumber++;
								WebTest.appendString(buff, "\t</question>\r\n", bDebug);
								WebTest.appendString(buff, "\t<question>\r\n", bDebug);
								WebTest.appendString(buff, "\t\t<questionnumber>" + iTempQuestionNumber + "</questionnumber>\r\n", bDebug);
								WebTest.appendString(buff, "\t\t<questiontext>" + tempQuestionText + "</questiontext>\r\n", bDebug);
								WebTest.appendString(buff, "\t\t<id>" + iQuestId + "</id>\r\n", bDebug);
								if (iSectionId > 0) WebTest.appendString(buff, "\t\t<sectionref>" + iSectionId + "</sectionref>\r\n", bDebug);
							}
						}
					}
					else
					{
						if (iQuestType == MATCHING) 
							WebTest.appendString(buff, "\t\t<questiontype>MATCHING</questiontype>\r\n", bDebug);
						else 
							WebTest.appendString(buff, "\t\t<questiontype>DRAGDROP</questiontype>\r\n", bDebug);
						if (bAutoGrade) {
							String strTmp = WebTest.formatXMLString(strCorrectAnswer);
							WebTest.appendString(buff, "\t\t<correctanswer>" + strTmp + "</correctanswer>\r\n", bDebug);
						}
						WebTest.appendString(buff, "\t\t<answer>", bDebug);

						for (int i = 0; i < iNumChoices; i++) {
							String strTmpAnswer = GetMatchingPairString(GetMatchingPrefix(i), strOurAnswer);
							if ((strTmpAnswer == null) || (strTmpAnswer.length() == 0))
								WebTest.appendString(buff, LangSelected.getString("NA"), bDebug);
							else
								WebTest.appendString(buff, WebTest.formatXMLString(strTmpAnswer), bDebug);
							if (i < iNumChoices - 1) WebTest.appendString(buff, ",", bDebug);
						}
						WebTest.appendString(buff, "</answer>\r\n", bDebug);
					}
				}
				// Closes the element opened at the top or, for individually graded questions, the
				// last one opened in the loop.
				WebTest.appendString(buff, "\t</question>\r\n", bDebug);
				WebTest.appendString(buff, "\r\n", bDebug);
		}
		return iTempQuestionNumber;
	}

	/**
	 * Stores each question's results in props under keys built from a name and the running
	 * question number, such as Question3, Answer3 and CorrectAnswer3, and returns the last number
	 * used. Properties.put replaces earlier values, so two calls with overlapping numbers
	 * overwrite each other's entries.
	 */
	public int createCGIResults(int iTempQuestionNumber, Properties props, TitleMgrStrings LangSelected, boolean bDebug) {
		String keyString="";
		String strTmp = "";
		int iArrLen = 0;
		
		String key1="";
		String key2="";
		String key3="";
		String key4="";
		String key5="";
		String key6="";

		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				iTempQuestionNumber = arrChildren[i].createCGIResults(iTempQuestionNumber, props, LangSelected, bDebug);
			}
		}
		else if (iQuestType != UNKNOWN) {
			iTempQuestionNumber++;
			keyString = String.valueOf(iTempQuestionNumber);
            key1 = "Question" + keyString;
            key2 = "Answer" + keyString;
            key3 = "CorrectAnswer" + keyString;
            key4 = "QuestionType" + keyString;
            key5 = "QuestionID" + keyString;
            key6 = "Section" + keyString;

            props.put(key1, strQuestionText);
			props.put(key4, String.valueOf(iQuestType));
			props.put(key5, String.valueOf(iQuestId));
			// The section key is set only for questions inside a section with a positive ID.
			if (iSectionId > 0) props.put(key6, String.valueOf(iSectionId));

			if ((iQuestType == TRUEFALSE) || (iQuestType == MULTCHOICE) || (iQuestType == HOTSPOT)|| (iQuestType == MULTIRESPONSE)) {

				if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
					iArrLen = arrChoices.length;
					for (int i = 0; i < iArrLen; i++) {
						// Each choice's answer goes under the key for the current number. The keys
						// are rebuilt for the next number before the next choice is stored, so
						// each choice gets its own Answer and CorrectAnswer keys.
						if (IsChoiceStrPartOf(arrChoices[i].replaceAll("&#44", ","), strOurAnswer))
							props.put(key2, arrChoices[i]);
						else
							props.put(key2, LangSelected.getString("NA") + ", " + arrChoices[i]);

						props.put(key3, strCorrectAnswer);
					
						if (i < iArrLen - 1) {
							iTempQuestionNumber++;
		                    keyString = String.valueOf(iTempQuestionNumber);
		                    key1 = "Q" + keyString;
		                    key2 = "Answer" + keyString;
		                    key3 = "CorrectAnswer" + keyString;
		                    key4 = "QuestionType" + keyString;
		                    key5 = "QuestionID" + keyString;
		                    key6 = "Section" + keyString;

		                    props.put(key1, strQuestionText);
                            props.put(key4, String.valueOf(iQuestType));
                            props.put(key5, String.valueOf(iQuestId));
                            if (iSectionId > 0) props.put(key6, String.valueOf(iSectionId));
						}
					}
				}
				else {
					if ((strOurAnswer == null) || (strOurAnswer.length() == 0))
						strTmp = LangSelected.getString("NA");
					else
						strTmp = strOurAnswer;
										
					props.put(key2, strTmp);
					
					if ((iQuestFlags & QUESTION_SURVEY_QUESTION) == 0) {		/* Don't print out key3 for survey questions*/
						props.put(key3, strCorrectAnswer);
					}
				}
			} 
			else if (iQuestType == LIKERT || iQuestType == ORDINAL) {
				if ((strOurAnswer == null) || (strOurAnswer.length() == 0) || strOurAnswer.equalsIgnoreCase("~~~null~~~")) {
					strTmp = LangSelected.getString("NA");
				} 
				else {
					strTmp = strOurAnswer;
				}
				props.put(key2, strTmp);
			}
			else if (iQuestType == SHORTANSWER || iQuestType == ESSAY) {
				if ((strOurAnswer == null) || (strOurAnswer.length() == 0) || strOurAnswer.equalsIgnoreCase("~~~null~~~")) {
					strTmp = LangSelected.getString("NA");
				} 
				else {
					strTmp = strOurAnswer;
				}
				props.put(key2, strTmp);
			} 
			else if (iQuestType == FILLBLANK) {
					if ((strOurAnswer == null) || (strOurAnswer.length() == 0) || strOurAnswer.equalsIgnoreCase("~~~null~~~")) {
						strTmp = LangSelected.getString("NA");
					}
					else {
						strTmp = strOurAnswer;
					}
					props.put(key2, strTmp);

					if ((iQuestFlags & QUESTION_SURVEY_QUESTION) == 0) {		/* Don't print out key3 for survey questions*/
						/* Only the first of the accepted answers is reported */
						String strToken;
						int nSep = strCorrectAnswer.indexOf('|');
						if (nSep >= 0) strToken = strCorrectAnswer.substring(0, nSep);
						else strToken = strCorrectAnswer;
						props.put(key3, strToken);
					}
			}
			else if (iQuestType == MATCHING || iQuestType == DRAGDROP) {
				String strTmpMatchPrefix;
				int iNumChoices = 1;
				for (int i = strCorrectAnswer.indexOf(','); i != -1; i = strCorrectAnswer.indexOf(',', i + 1)) {
					iNumChoices++;
				}
				
				// Individually graded pairs each get their own numbered keys, holding the
				// student's pair and the correct pair cut out with the same prefix.
				if ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0) {
					for (int i = 0; i < iNumChoices; i++) {
                        strTmpMatchPrefix = GetMatchingPrefix(i);
                        strTmp = GetMatchingPairString(strTmpMatchPrefix, strOurAnswer);
                        if ((strTmp == null) || (strTmp.length() == 0)) {
                            strTmp = LangSelected.getString("NA");
                        }

                        props.put(key2, strTmp);
                        strTmp = GetMatchingPairString(strTmpMatchPrefix, strCorrectAnswer);
                        props.put(key3, strTmp);

                        if (i < iNumChoices - 1) {
                            iTempQuestionNumber++;
		                    keyString = String.valueOf(iTempQuestionNumber);
		                    key1 = "Q" + keyString;
		                    key2 = "Answer" + keyString;
		                    key3 = "CorrectAnswer" + keyString;
		                    key4 = "QuestionType" + keyString;
		                    key5 = "QuestionID" + keyString;
		                    key6 = "Section" + keyString;

		                    props.put(key1, strQuestionText);
                            props.put(key4, String.valueOf(iQuestType));
                            props.put(key5, String.valueOf(iQuestId));
                            if (iSectionId > 0) props.put(key6, String.valueOf(iSectionId));
                        }
					}
				}
				else 
				{
					// The combined answer lists the student's pairs in prefix order,
					// comma-separated, with the NA string in place of any missing pair.
					if ((strOurAnswer == null) || (strOurAnswer.length() == 0)) {
					    strTmp = LangSelected.getString("NA");
					} else {
					    strTmp = "";
					    for (int i = 0; i < iNumChoices; i++) {
						    String strTmpAnswer = GetMatchingPairString(GetMatchingPrefix(i), strOurAnswer);
							if ((strTmpAnswer == null) || (strTmpAnswer.length() == 0))
								strTmp += LangSelected.getString("NA");
							else
								strTmp += strTmpAnswer;
							if (i < iNumChoices - 1) strTmp += ",";
						}
					}

					props.put(key2, strTmp);
					props.put(key3, strCorrectAnswer);
				}
			}
		}

		return iTempQuestionNumber;
	}

	/**
	 * Starts interaction timing only on a page whose sole child is a question record, and returns
	 * whether it did. Otherwise lStartTime is 0, which makes setInteraction do nothing.
	 */
	public boolean startInteractions() {
		if ((iNumChildren == 1) && (arrChildren[0].iPageType == QUESTION_TYPE)) {
			java.util.Date now = new java.util.Date();
			lStartTime = now.getTime();
			return true;
		}
		else {
			lStartTime = 0;
			return false;
		}
	}

	/**
	 * Example: timing starts at 1000 ms and the question is answered at 4000 ms, so lElapsedTime
	 * becomes 3000 and the mark moves to 4000; a second answer at 6500 raises lElapsedTime to
	 * 5500. Only a name matching the child's variable name, ignoring case, counts.
	 */
	public void setInteraction(String strQuestionName) {
		if ((lStartTime > 0) && (iNumChildren == 1) && (arrChildren[0].iPageType == QUESTION_TYPE) && (arrChildren[0].strVarName.equalsIgnoreCase(strQuestionName))) {
			dateInteraction = new java.util.Date();
			long lEnd = dateInteraction.getTime();
			lElapsedTime += lEnd - lStartTime;
			lStartTime = lEnd;
		}
	}

	/**
	 * Writes one interaction record per question, or per entry of an individually graded question,
	 * into buff: CSV rows with a header when version is 0, and putSCORMInteractions script calls
	 * otherwise. Version 2004 and above changes the list and pair separators to [,] and [.], the
	 * time format and the wrong-answer word. On a branch, each child gets this node's own elapsed
	 * time and date rather than the parameters, and the time is cleared after the first child, so
	 * only that child carries the page's latency.
	 */
	public void handleInteractions(StringBuffer buff, String courseID, String studentID, String lessonID, long elapsedTime, java.util.Date interactionTime, int version, boolean bInclText, boolean bDebug, boolean bUniqueId, boolean bTrueFalse) {
		if (iNumChildren > 0) {
			for (int i = 0; i < iNumChildren; i++) {
				arrChildren[i].handleInteractions(buff, courseID, studentID, lessonID, lElapsedTime, dateInteraction, version, bInclText, bDebug, bUniqueId, bTrueFalse);
				lElapsedTime = 0;
			}
		}
		else if (iQuestType != UNKNOWN) {
			String strID = null;
			String strType = null;
			String strCorrect = null;
			String strAnswer = null;
			String strLatency = null;
			String strQuestionText = null;
			String strWeight = null;
			// iChoicesLen is the number of records written for this question: 1 normally, or the
			// entry count under individual grading.
			int iChoicesLen = 1;
			int iAnswerIndex = 0;
			int iAnswerStart = 0;
			int iAnswerOffset = 0;
			boolean bMultipleAnswers = false;
			boolean bSingleAnswer = true;
			java.util.Date dateNow = new java.util.Date();
			long lNow = dateNow.getTime();
			String strTempObjectID = null;
			boolean bInCorrectChoice = false;
			boolean bInUserChoice = false;

			// Every record carries the question's plain weight, including each entry of an
			// individually graded question.
			strWeight = String.valueOf(iQuestWeight);
			/* Questions graded individually are reported as one interaction per entry, the objective gets a dash and the entry number */
			if (((iQuestType == MATCHING) || (iQuestType == DRAGDROP)) && ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0)) {
				bMultipleAnswers = true;
				for (int i = strCorrectAnswer.indexOf(','); i != -1; i = strCorrectAnswer.indexOf(',', i + 1)) {
					iChoicesLen++;
				}
				// Integer division spreads the time, so 10000 ms over 3 entries gives 3333 ms
				// each.
				elapsedTime = elapsedTime / iChoicesLen;		/* Distribute the amount of time evenly */
				}
			else if (((iQuestType == MULTCHOICE) || (iQuestType == HOTSPOT)|| (iQuestType == MULTIRESPONSE)) && ((iQuestFlags & QUESTION_GRADE_INDIVIDUALLY) != 0)) {
				bMultipleAnswers = true;
				iChoicesLen = arrChoices.length;
				elapsedTime = elapsedTime / iChoicesLen;		/* Distribute the amount of time evenly */
			}

				// The interaction ID starts from the page name with spaces, quotes and tildes
				// changed to underscores, and the question ID is appended later, so page "Quiz 1"
				// with question 12 gives Quiz_1_12.
				strID = (strPageName + "_").replace(' ', '_');
				strID = strID.replace('\'', '_');
				strID = strID.replace('\"', '_');
				strID = strID.replace('~', '_');

			// One timestamp serves every entry of this question, so all its IDs share the same
			// suffix when bUniqueId is set.
			String strUniqueAddOn = new Long(lNow).toString();
			for (int iCurrentChoice = 0; iCurrentChoice < iChoicesLen; iCurrentChoice++) {
				strTempObjectID = strID;
				boolean bScore = false;
				if ((iQuestFlags & QUESTION_SURVEY_QUESTION) == 0)
					bScore = true;						/* Score the answers if it is not a survey question */

				switch (iQuestType) {
					case TRUEFALSE:
						strType = "true-false";
						// Without bTrueFalse, the stored correct answer and the student's text are
						// reported as they are.
						if (!bTrueFalse)
						{
							strCorrect = strCorrectAnswer;
							strAnswer = strOurAnswer;
						}
						else
						{
							// The first choice is taken as true, and any other answer is reported
							// as false.
							if (strCorrectAnswer.equalsIgnoreCase(arrChoices[0]))		// index 0 is the TRUE, index 1 is the false 
									strCorrect = "true";
								else
									strCorrect = "false";
								// A null student answer matches neither test, so strAnswer stays
								// null and the record shows no response.
								if (arrChoices[0].equalsIgnoreCase(strOurAnswer))
									strAnswer = "true";
								else if (strOurAnswer != null)
									strAnswer = "false";
						}

						strTempObjectID = strTempObjectID + new Integer(iQuestId).toString();
						break;
					case LIKERT:
					case ORDINAL:
						if (iQuestType == ORDINAL) strType = "sequencing";
						else strType = "likert";
						// Likert and ordinal questions have no correct response, so n/a is
						// recorded.
						strCorrect = "n/a";
						strAnswer = strOurAnswer;
						strTempObjectID = strTempObjectID + new Integer(iQuestId).toString();
						break;
				case MULTCHOICE:
				case HOTSPOT:
				case MULTIRESPONSE:
					{
						strType = "choice";
						// Multiple-answer questions are wrapped in braces in the version 0 format.
						if ((((iQuestFlags & QUESTION_ALLOW_MULTIPLE) != 0) || (iQuestType==ORDINAL)) && (version == 0)) {
							strCorrect = "{";
							strAnswer = "{";
						}
						else {
							strAnswer = "";
							strCorrect = "";
						}

						int iArrLen = 1;
						for (int i = strChoices.indexOf('|'); i != -1; i = strChoices.indexOf('|', i + 1)) {
							iArrLen++;
						}
						// Wrapping each comma-separated item in ||| lets a choice be found as
						// |||text||| without matching part of a longer choice; A,B becomes
						// |||A|||B|||.
						String strTempOurAnswer = AddDelimeter(strOurAnswer, "|||");
						String strTempCorrectAnswer = AddDelimeter(strCorrectAnswer, "|||");

						if (iQuestType==ORDINAL) {
							for (int j = 0; j < iArrLen; j++) {
								int iNextAnswer = strTempOurAnswer.indexOf(',', iAnswerStart + 1);
								String ourChoice;
								if (iNextAnswer != -1) 
									ourChoice = strTempOurAnswer.substring(iAnswerStart, iNextAnswer + 1);
								else
									ourChoice = "";
									iAnswerOffset = 0;
								for (int i = 0; i < iArrLen; i++) {
									iAnswerIndex = strChoices.indexOf('|', iAnswerOffset);
									String choice;
									if (iAnswerIndex >= 0) 
										choice = "|||" + strChoices.substring(iAnswerOffset, iAnswerIndex) + "|||";
									else
										choice = "|||" + strChoices.substring(iAnswerOffset) + "|||";
									if (choice.equalsIgnoreCase(ourChoice)) {
										if (strAnswer.length() > 0) {
											bSingleAnswer = false;
											if (version >= 2004) 
												strAnswer = strAnswer + "[,]"; 
											else
												strAnswer = strAnswer + ",";
										}
										strAnswer = strAnswer + (char)(65 + i);
									}
									iAnswerOffset = iAnswerIndex + 1;
								}
								iAnswerStart = iNextAnswer;
							}
						}
						else if (bMultipleAnswers && ((iQuestType == MULTCHOICE) || (iQuestType == HOTSPOT)|| (iQuestType == MULTIRESPONSE))) {
							// Per-choice record: the choice's letter, A for index 0, is recorded
							// when it was selected and n/a otherwise. The correct response carries
							// the letter only when the choice is correct, and otherwise later
							// falls back to n/a.
							bInCorrectChoice = IsChoiceStrPartOf(arrChoices[iCurrentChoice].replaceAll("&#44", ","), strCorrectAnswer);
							bInUserChoice = IsChoiceStrPartOf(arrChoices[iCurrentChoice].replaceAll("&#44", ","), strOurAnswer);
							if (bInUserChoice)
								strAnswer = strAnswer + (char)(65 + iCurrentChoice);
							else
								strAnswer = strAnswer + "n/a";
							if (bInCorrectChoice) strCorrect = strCorrect + (char)(65 + iCurrentChoice);
						}
						else {
							// Whole-question record: each choice in strChoices is matched against
							// the correct and student lists and contributes its letter. Example:
							// choices Red|Green|Blue, correct Red,Blue and multiple answers
							// allowed give A,C in version 1 and A[,]C in version 2004. Two or more
							// letters clear bSingleAnswer.
							iAnswerOffset = 0;
							for (int i = 0; i < iArrLen; i++) {
								iAnswerIndex = strChoices.indexOf('|', iAnswerOffset);
								String choice;
								if (iAnswerIndex >= 0)
									choice = "|||" + strChoices.substring(iAnswerOffset, iAnswerIndex) + "|||";
								else
									choice = "|||" + strChoices.substring(iAnswerOffset) + "|||";
								if (strTempCorrectAnswer.indexOf(choice) >= 0) {
									if (((iQuestFlags & QUESTION_ALLOW_MULTIPLE) != 0) && (strCorrect.length() > 0)) {
										bSingleAnswer = false;
										if (version >= 2004) 
											strCorrect = strCorrect + "[,]"; 
										else
										strCorrect = strCorrect + ",";
									}
									strCorrect = strCorrect + (char)(65 + i);
								}

								if (strTempOurAnswer.indexOf(choice) >= 0) {
									if (strAnswer.length() > 0) {
										bSingleAnswer = false;
										if (((iQuestFlags & QUESTION_ALLOW_MULTIPLE) != 0) && (version >= 2004)) 
											strAnswer = strAnswer + "[,]"; 
										else
											strAnswer = strAnswer + ",";
									}
									strAnswer = strAnswer + (char)(65 + i);
								}
								// The offset moves past the '|' just found; on the last choice
								// indexOf returns -1 and the loop ends there.
								iAnswerOffset = iAnswerIndex + 1;
							}
							}
						if ((((iQuestFlags & QUESTION_ALLOW_MULTIPLE) != 0) || (iQuestType==ORDINAL)) && (version == 0)) {
							strCorrect += "}";
							strAnswer += "}";
						}
						if (bMultipleAnswers && ((iQuestType == MULTCHOICE) || (iQuestType == HOTSPOT)|| (iQuestType == MULTIRESPONSE)))
							strTempObjectID = strTempObjectID + new Integer(iQuestId).toString() + '-' + new Integer(iCurrentChoice + 1).toString();
						else
							strTempObjectID = strTempObjectID + new Integer(iQuestId).toString();
					}
					break;
				case FILLBLANK:
					strType = "fill-in";
					// Only the text before the first '|' is reported as the correct response.
					int nSep = strCorrectAnswer.indexOf('|');
					if (nSep >= 0) strCorrect = strCorrectAnswer.substring(0, nSep);
					else strCorrect = strCorrectAnswer;
					strAnswer = strOurAnswer;
					strTempObjectID = strTempObjectID + new Integer(iQuestId).toString();
					break;
				case ESSAY:
				case SHORTANSWER:
					strType = "fill-in";
					strCorrect = "n/a";
					strAnswer = strOurAnswer;
					strTempObjectID = strTempObjectID + new Integer(iQuestId).toString();
					// Free-text answers are recorded but never scored, so their result stays
					// neutral.
					bScore = false;
					break;
				case MATCHING:
				case DRAGDROP:
					{
						/* Correct and student responses are built as "number.letter" pairs */
						strType = "matching";
						strAnswer = "";

						// Matching answers are pairs such as 1-3, and the leading comma lets each
						// pair be found as ",N-". Pairs are written as "N.letter", and the correct
						// letter follows the entry's own position.
						String strTempAnswer = "," + strOurAnswer;
						String strPairSeparator;
						if (version >= 2004)
							strPairSeparator = "[.]";
						else
							strPairSeparator = ".";
						
						if (bMultipleAnswers) {
							// Example: entry 2 with answer 1-3,2-1 finds ",2-", reads 1 and
							// records 2.A, or 2[.]A for version 2004, while the correct response
							// is 2.B. A missing pair records 0[.]0 in version 2004 and leaves the
							// response empty in earlier versions.
							strCorrect = Integer.toString(1 + iCurrentChoice) + strPairSeparator + (char)(65 + iCurrentChoice);

							String strFind = "," + Integer.toString(1 + iCurrentChoice) + "-";
							int startpos = strTempAnswer.indexOf(strFind);
							int endpos;
							String strRHS;
							if (startpos >= 0) {
								strRHS = strTempAnswer.substring(startpos + strFind.length());
								endpos = strRHS.indexOf(","); 
								if (endpos >= 0)
									strRHS = strRHS.substring(0, endpos);
								strAnswer = String.valueOf(1 + iCurrentChoice) + strPairSeparator + (char)(64 + Integer.parseInt(strRHS));
							} else if (version >= 2004) {
								strAnswer = "0[.]0";
							}

							strTempObjectID = strTempObjectID + new Integer(iQuestId).toString() + "-" + new Integer(iCurrentChoice + 1).toString();
						} else {
							// Whole-question record: lists every pair for both the correct and the
							// student responses, wrapped in braces for version 0. A missing
							// student pair is 0[.]0 for version 2004 and empty otherwise.
							if (version > 0)
								strCorrect = "";
							else
								strCorrect = "{";
									
							int iArrLen = 1;
							for (int i = strChoices.indexOf('|'); i != -1; i = strChoices.indexOf('|', i + 1)) {
								iArrLen++;
							}

							int answerCount = 0;
							for (int i = 0; i < iArrLen; i++) {
								if (i > 0) {
									if (version >= 2004)
										strCorrect += "[,]";
									else
										strCorrect += ",";
								}
								
								String ourChoice = Integer.toString(1 + i) + strPairSeparator + (char)(65 + i);
								strCorrect += ourChoice;
								String strFind = "," + Integer.toString(1 + i) + "-";
								int startpos = strTempAnswer.indexOf(strFind);
								int endpos;
								String strRHS, responseStr;
								if (startpos >= 0) {
									strRHS = strTempAnswer.substring(startpos + strFind.length());
									endpos = strRHS.indexOf(","); 
									if (endpos >= 0)
										strRHS = strRHS.substring(0, endpos);
									responseStr = String.valueOf(1 + i) + strPairSeparator + (char)(64 + Integer.parseInt(strRHS));
								} else {
									if (version >= 2004)
										responseStr = "0[.]0";
									else
										responseStr = "";
								}

								if (answerCount == 0) {
									if (version == 0)
										strAnswer = "{";
									else 
										strAnswer = "";
								}
								else {
									if (version >= 2004)
										strAnswer += "[,]";
									else
										strAnswer += ",";
								}

								strAnswer += responseStr;
								++answerCount;
								
							}
							if (version == 0)  {
								strCorrect += "}";
								if (answerCount>0)
									strAnswer += "}";
							}

							strTempObjectID = strTempObjectID + new Integer(iQuestId).toString();
						}
					}
					break;
				default:
					strType = "";
					strCorrect = "";
					strAnswer = "";
					break;
				}

				// Survey questions get n/a as the correct response and are never scored,
				// overriding whatever the type branch set.
				if (((iQuestFlags & QUESTION_SURVEY_QUESTION) != 0))
				{
					strCorrect = "n/a";
					bScore = false;
				}

				if (bUniqueId) strTempObjectID += "_" + strUniqueAddOn;
				String strResultValue = "neutral"; /* Start assuming answer is neutral */

				if (bScore) {
					// Per-entry choice correctness reuses the membership flags set in the choice
					// branch; matching and drag-and-drop entries are scored by isCorrect on the
					// pair cut out by prefix.
					int bIsCorrect = 0;

					if (bMultipleAnswers) {
						if ((iQuestType == MULTCHOICE) || (iQuestType == HOTSPOT)|| (iQuestType == MULTIRESPONSE)) {
							if (((bInUserChoice && bInCorrectChoice) || (!bInUserChoice && !bInCorrectChoice)))
								bIsCorrect = 1;
							else
								bIsCorrect = 0;
						}
						else bIsCorrect = isCorrect(iCurrentChoice, GetMatchingPairString(GetMatchingPrefix(iCurrentChoice), strOurAnswer));
					}
					else {
						bIsCorrect = isCorrect();
					}

					/* handle the result */
					if (bIsCorrect != 0)
					{
						strResultValue = "correct";
					}
					else {
						if (version >= 2004)
							strResultValue = "incorrect";
						else
							strResultValue = "wrong";
					}
				}

				String interactionStrTime = null;
				String interactionStrDate = null;

				// The page's interaction date is used when one was passed, and the current time
				// otherwise. Version 2004 writes the time as yyyy-MM-dd, a T, then HH:mm:ss.
				if (interactionTime != null)
				{
					if (version >= 2004)
					{
						/* Get the date and time string in ISO 2004 format */
						interactionStrTime = date2004Formatter.format(interactionTime) + "T";
						interactionStrTime += timeFormatter.format(interactionTime);
					}
					else
					{

						interactionStrTime = timeFormatter.format(interactionTime);
					}

					interactionStrDate = dateFormatter.format(interactionTime);
				}
				else
				{
					/* get our time and date right now */
					interactionStrDate = dateFormatter.format(dateNow);

					if (version >= 2004)
					{
						/* Get the date and time string in ISO 2004 format */
						interactionStrTime = date2004Formatter.format(dateNow) + "T";
						interactionStrTime += timeFormatter.format(dateNow);
					}
					else
					{
						interactionStrTime = timeFormatter.format(dateNow);
					}
				}

				// Latency is written only when an interaction date was passed, as elapsedTime
				// formatted in HH:mm:ss from lZeroTime, so 65000 ms shows as 00:01:05.
				if (interactionTime == null)
				{
					strLatency = "";
				}
				else
				{
					Time lTime = new Time(lZeroTime + elapsedTime);
					strLatency = timeFormatter.format(lTime);
				}

				if ((strCorrect == null) || (strCorrect.length() == 0)) {
					strCorrect = "n/a";
				}

				// The correct response goes through URLDecoder.convJS, except for matching and
				// drag-and-drop pairs in version 2004 and later.
				if (version < 2004 || ((iQuestType != MATCHING) && (iQuestType != DRAGDROP)))
				{
				strCorrect = URLDecoder.convJS(strCorrect);
				}

				/* Limit the strCorrect length to 255 characters max */
				if (strCorrect.length() > 255)
				{
					// Keeps at most 255 characters; a 300-character string with a backslash at
					// index 254 is cut to 254, so the backslash does not end the string on its
					// own.
					if (strCorrect.charAt(254) == '\\')
					{
						/* Back up, we will be a partial escape sequence */
						strCorrect = strCorrect.substring(0, 254);
					}
					else
					{
						strCorrect = strCorrect.substring(0, 255);
					}
				}

				if (strAnswer != null && strAnswer.length() > 0) {
					if (version < 2004 || ((iQuestType != MATCHING) && (iQuestType != DRAGDROP))) {
						// Only single answers are converted; lists of letters keep their
						// separators as built.
						if (bSingleAnswer)
							strAnswer = URLDecoder.convJS(strAnswer);
					}

					/* Limit the strAnswer length to 255 characters max */
				if (strAnswer.length() > 255)
				{
						// A percent sign at index 253 or 254 starts a three-character escape that
						// a cut at 255 would split, so the cut moves to just before it; a '%' at
						// 254 leaves 254 characters.
						if (strAnswer.charAt(253) == '%') {
						/* Back up, we will be a partial escape sequence */
						strAnswer = strAnswer.substring(0, 253);
						}
						else if (strAnswer.charAt(254) == '%') {
							strAnswer = strAnswer.substring(0, 254);
						}
					else {
						strAnswer = strAnswer.substring(0, 255);
					}
				}
				}

				// The local variable shadows the field, so the member text is copied in here
				// before it is converted for output.
				strQuestionText = this.strQuestionText;		// member string

				if ((strQuestionText != null) && (strQuestionText.length() > 0))
					strQuestionText = URLDecoder.convJS(strQuestionText);

				if (bDebug) {
					System.out.println("InteractionID = " + strTempObjectID);
					System.out.println("InteractionType = " + strType);
					System.out.println("InteractionCorrect = " + strCorrect);
					System.out.println("InteractionAnswer = " + strAnswer);
					System.out.println("InteractionResult = " + strResultValue);
					System.out.println("InteractionDate = " + interactionStrDate);
					System.out.println("InteractionTime = " + interactionStrTime);
					System.out.println("InteractionLatency = " + strLatency);
				}

				// Script format: each value is quoted, an empty student response or latency is
				// passed as null, and the question text is included only when bInclText is set.
				if (version > 0) {
					/* Script call format */
					buff.append("putSCORMInteractions( ");
					buff.append("\"" + strTempObjectID);			// ID
					buff.append("\",null");							// label
					buff.append(",\"" + interactionStrTime);		// time
					buff.append("\",\"" + strType);					// type
					buff.append("\",\"" + strCorrect);				// correct_response
					buff.append("\",\"" + strWeight);				// weighting
					if ((strAnswer != null) && (strAnswer.length() > 0)) {
						buff.append("\",\"" + strAnswer);			// student_response
						buff.append("\"");
					}
					else {
						buff.append("\",null");
					}
					buff.append(",\"" + strResultValue);				// result
					if (strLatency.length() > 0) {
						buff.append("\",\"" + strLatency);			// latency
						buff.append("\"");
					}
					else {
						buff.append("\",null");
					}
					if (bInclText)
						buff.append(",\"" + strQuestionText + "\"); ");
					else
						buff.append(",null); ");
				}
				else  {
				/* CSV format, header line first */
				if (buff.length() == 0) {
					// The header is written only while buff is empty, so several questions
					// appended into one buffer share a single header. The objective_id column is
					// always an empty quoted value.
					buff.append("\"course_id\",\"student_id\",\"lesson_id\",\"date\",\"time\",\"interaction_id\",\"objective_id\",\"type_interaction\",\"correct_response\",\"student_response\",\"result\",\"weighting\",\"latency\"");
					if (bInclText) buff.append(",\"text\"");
					buff.append("\n");
				}

				buff.append("\"" + courseID + "\",");
				buff.append("\"" + studentID + "\",");
				buff.append("\"" + lessonID + "\",");
				buff.append("\"" + interactionStrDate + "\",");
				buff.append("\"" + interactionStrTime + "\",");
				buff.append("\"" + strTempObjectID + "\",");
				buff.append("\"\",");

				buff.append("\"" + strType + "\",");
				buff.append("\"" + strCorrect + "\",");
				buff.append("\"" + strAnswer + "\",");

				buff.append("\"" + strResultValue + "\",");
				buff.append("\"" + strWeight + "\",");

				buff.append("\"" + strLatency + "\"");
					if (bInclText) buff.append(",\"" + strQuestionText + "\"");

					buff.append("\n");
				}
			}
		}
	}

	/**
	 * Returns the whole "prefix-value" entry for the given prefix from a comma-separated answer,
	 * or "" when it is absent. Wrapping the answer in commas lets the first and last entries be
	 * found the same way. Example: prefix 2 in 1-3,2-1 gives 2-1; a null answer becomes the text
	 * null by concatenation and yields "" for ordinary prefixes.
	 */
	protected String GetMatchingPairString(String strPrefix, String strAnswer)
	{
		String strToken;
		String strSeparator = ",";
		String strTmp = "";
		strToken = "," + strAnswer + ',';
        int iPos = strToken.indexOf(strSeparator + strPrefix + '-');
        if (iPos >= 0) { 
            iPos++;
            strTmp = strToken.substring(iPos, strToken.indexOf(',', iPos));
	}
		return strTmp;
	}

	/**
	 * The choice at the index serves as the pair prefix. Indexes past the end give "Unknown",
	 * which normally finds no pair, so that entry reads as missing.
	 */
	protected String GetMatchingPrefix(int iIndex)
	{
		String strTmpMatchPrefix;
		if (iIndex < arrChoices.length)
			strTmpMatchPrefix = arrChoices[iIndex];
		else
			strTmpMatchPrefix = "Unknown";

		return strTmpMatchPrefix;
	}


	/**
	 * True when strChoice is a whole item of the comma-separated strAnswer. B is found in A,B,C
	 * but not in A,BC, because both sides are wrapped in commas before searching.
	 */
	protected boolean IsChoiceStrPartOf(String strChoice, String strAnswer) {
		String strMatchChoice = "," + strAnswer + ",";
		String strDelimedChoice = "," + strChoice + ",";

		if (strMatchChoice.indexOf(strDelimedChoice) < 0) return false;
		else return true;
	}

	/**
	 * Splits strChoices on every '|' into arrChoices and keeps empty items, so a||b gives three
	 * entries with an empty middle one, and a trailing '|' gives an empty last entry. An empty
	 * strChoices leaves arrChoices unchanged.
	 */
	protected void populateChoicesArray(){
		if (strChoices.length() == 0) return;
		int iCurToken = 0;
		int iArrayLen = 1;

		// A first pass counts the separators, sizing the array as pipes plus one.
		for (int i = strChoices.indexOf('|'); i != -1; i = strChoices.indexOf('|', i + 1)) {
			iArrayLen++;
		}
					
		arrChoices = new String[iArrayLen];
		int i = 0; 

		for (int j = strChoices.indexOf('|'); j != -1; j = strChoices.indexOf('|', iCurToken)) {
			arrChoices[i] = strChoices.substring(iCurToken, j);
			iCurToken = j + 1;	// eat delimiter
			i++;
		}

		// The text after the last '|', or the whole string when there is none, fills the final
		// slot.
		arrChoices[i] = strChoices.substring(iCurToken);
	}

	/**
	 * Builds the readable correct answer for a NUMBERENTRY question, walking the relationships and
	 * consuming values from strCorrectAnswer in the same way isCorrect does. Example:
	 * relationships 1|4, separator or and values 3or7 give "= 3 or > 7". Ranges are written with
	 * the localized And word and wrapped in parentheses unless the separator equals that word.
	 */
	protected String GetNumberEntryResultString(TitleMgrStrings LangSelected)
	{
		String strResult = "";
		String delim = "[" + strSeparator + "]+";
		String[] arrCorrect = strCorrectAnswer.split(delim);
		delim = "[\\|]+";
		String[] arrRelationShip = strRelationship.split(delim);
		String strAnd = LangSelected.getString("And");
		int iCorrectAnswerIndex = 0;
		for(int i = 0; i < arrRelationShip.length; i++)
		{
			String strAnswer = "";

			/* Make this piece the correct answer string */
			String strJoinWord = " " + strSeparator + " ";

			// The first piece has no leading join word.
			if (i == 0) strJoinWord = "";

			switch (Integer.parseInt(arrRelationShip[i]))
			{
				case EQUALTO:
					strAnswer = strJoinWord + "= " + arrCorrect[iCorrectAnswerIndex];
					break;
				case BETWEEN_INC:
					strAnswer = strJoinWord;
					if (!strSeparator.equals(strAnd))
						strAnswer = strAnswer + "( ";
					strAnswer = strAnswer + ">= " + arrCorrect[iCorrectAnswerIndex] + " " + strAnd + " <= " + arrCorrect[iCorrectAnswerIndex + 1];
					if (!strSeparator.equals(strAnd))
						strAnswer = strAnswer + " )";

					iCorrectAnswerIndex++;		/* There is another one we need to get */
					break;
				case BETWEEN_EXC:
					strAnswer = strJoinWord;
					if (!strSeparator.equals(strAnd))
						strAnswer = strAnswer + "( ";
					strAnswer = strAnswer + "> " + arrCorrect[iCorrectAnswerIndex] + " " + strAnd + " < " + arrCorrect[iCorrectAnswerIndex + 1];
					if (!strSeparator.equals(strAnd))
						strAnswer = strAnswer + " )";

					iCorrectAnswerIndex++;		/* There is another one we need to get */
					break;
				case GREATER_THAN:
					strAnswer = strJoinWord + "> " + arrCorrect[iCorrectAnswerIndex];
					break;
				case GREATER_THAN_EQUAL:
					strAnswer = strJoinWord + ">= " + arrCorrect[iCorrectAnswerIndex];
					break;
				case LESS_THAN:
					strAnswer = strJoinWord + "< " + arrCorrect[iCorrectAnswerIndex];
					break;
				case LESS_THAN_EQUAL:
					strAnswer = strJoinWord + "<= " + arrCorrect[iCorrectAnswerIndex];
					break;
				case NOT_EQUAL_TO:
					strAnswer = strJoinWord + "!= " + arrCorrect[iCorrectAnswerIndex];
					break;
			}

			strResult = strResult + strAnswer;

			iCorrectAnswerIndex++;
		}
		return strResult;
	}

/**
 * Wraps each comma-separated item of strInput in the delimiter, so A,B with ||| gives |||A|||B|||.
 * Null or empty input gives an empty string, in which searches find nothing.
 */
String AddDelimeter(String strInput, String delimiter)
	{
	String strOut = "";
	if ((strInput == null) || (strInput.length() <= 0)) return strOut;
	int iLastToken = 0;

	
	strOut = delimiter;
	for (int i = strInput.indexOf(","); i != -1; i = strInput.indexOf(",", i + 1)) {
		strOut = strOut + strInput.substring(iLastToken,i) + delimiter;
		iLastToken = i + 1;
		}  
	strOut = strOut + strInput.substring(iLastToken, strInput.length()) + delimiter;

	return strOut;
	}
}
