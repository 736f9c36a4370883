/*
 * Holds the texts the applet shows. The built-in English table becomes the defaults of a
 * Properties object, and loadStringFile reads KEY=value lines from a file resolved against a base
 * URL into the top level. Loaded keys therefore hide the English text while keys the file lacks
 * still fall back to it. getString returns the key itself when neither level has it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

/*******************************************************************************
**
** Title Manager Strings
** The translatable texts: built-in English, replaced key by key by the
** KEY=value lines of the strings file that the page names
**
*******************************************************************************/

public class TitleMgrStrings
{
   /**
    * Each row pairs a key with its English text. Keys must be unique, because a later row would
    * overwrite an earlier one in the Properties.
    */
   static final java.lang.String[][] arrEnglish =
   {
      {"And",     "and"},
      {"Or",      "or"},
      {"CA",      "Correct answer: "},
      {"CMTO",    "Your session has timed out. Please log in again."},
      {"ERRAICC", "The address of the learning management system is unknown."},
      {"ERRAS",   "These results have already been submitted."},
      {"ERRIO",   "I/O error: "},
      {"ERRLI",   "You are not logged in."},
      {"ERRME",   "Mail error: "},
      {"ERRMU",   "Malformed URL: "},
      {"ERRNQ",   "This test is not known to the server."},
      {"ERRSE",   "Security error: "},
      {"ERRST",   "The server could not store the results."},
      {"ERRUH",   "Unknown host: "},
      {"FAIL",    "Failed"},
      {"PASS",    "Passed"},
      {"NA",      "No answer"},
      {"OK",      "OK"},
      {"Q",       "Question "},
      {"SCORE",   "Score: "},
      {"STUD",    "Student: "},
      {"SUSUB",   "Your survey has been submitted."},
      {"TR",      "Test Results"},
      {"TRSUB",   "Your test results have been submitted."},
      {"YA",      "Your answer: "},
      {"YAC",     "Your answer (correct): "},
      {"YACS",    "Correct and selected: "},
      {"YAINS",   "Correct but not selected: "},
      {"YAIS",    "Incorrect but selected: "},
      {"YACNS",   "Incorrect and not selected: "}
   };

   Properties propStrings;

   public TitleMgrStrings()
   {
      Properties propEnglish = new Properties();
      for (int i = 0; i < arrEnglish.length; i++)
         propEnglish.put(arrEnglish[i][0], arrEnglish[i][1]);
      // Passing the English set as defaults rather than copying it means load can only shadow a
      // built-in text, never erase it.
      propStrings = new Properties(propEnglish);
   }

   // Read the page's strings file over the built-in texts
   public void loadStringFile(URL base, java.lang.String file, boolean debug)
   {
      try
      {
         InputStream in = new URL(base, file).openStream();
         // The file is read as UTF-8, so accented texts survive. If the file cannot be opened or
         // read, the error is only printed and the texts already in place are kept.
         propStrings.load(new InputStreamReader(in, "UTF-8"));
         in.close();
         if (debug)
            System.out.println ("Strings loaded from " + file);
      }
      catch (IOException e)
      {
         System.out.println ("Could not load strings file " + file + ": " + e);
      }
   }

   public java.lang.String getString(java.lang.String key)
   {
      // Example: getString("NOKEY") returns "NOKEY" when neither the file nor the table has that
      // key.
      return propStrings.getProperty(key, key);
   }
}
