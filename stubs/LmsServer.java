/*
 * Stand-in for the course's web server and its learning management system, which can't be had
 * here: an AICC LMS (HACP: form posts to the aicc_url) and a CourseMill LMS (persistvars.jsp,
 * bookmark.jsp, testresults.jsp), and the form and results scripts of the web server.
 *
 *   LmsServer <port> <folder> <student id> <student name>
 *
 * It listens on 127.0.0.1. A GET of a file under the folder answers the file, so the page, its
 * .bin test files and a strings file can be served from it. Every other request is printed on one
 * line (method, path and the decoded form fields) and answered the way the applet reads it:
 * an AICC command answers error=0, and GetParam the session's [Core] values and [Core_Lesson]
 * block, which start from the student given here and then hold what PutParam sent for that
 * session_id; persistvars.jsp keeps the variables of put=yes and answers them to get=yes; anything
 * else answers "200 OK".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LmsServer implements HttpHandler
{
   static final String[] CORE = {"Student_ID", "Student_Name", "Lesson_Location", "Credit",
                                 "Lesson_Status", "Score", "Time"};
   static final String OK = "error=0\r\nerror_text=Successful\r\n";

   File folder;
   String studentId;
   String studentName;
   Map<String, Map<String, String>> sessions = new HashMap<String, Map<String, String>>();
   String persistVars = "";
   String persistLoc = null;
   HttpServer server;

   public static void main(String[] args) throws IOException
   {
      LmsServer lms = new LmsServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
      System.out.println("LmsServer: " + args[1] + " on http://127.0.0.1:" + lms.getPort() + "/");
   }

   public LmsServer(int port, File folder, String studentId, String studentName) throws IOException
   {
      this.folder = folder;
      this.studentId = studentId;
      this.studentName = studentName;
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", this);
      server.start();
   }

   public int getPort()
   {
      return server.getAddress().getPort();
   }

   public void stop()
   {
      server.stop(0);
   }

   public synchronized void handle(HttpExchange ex) throws IOException
   {
      String method = ex.getRequestMethod();
      String path = ex.getRequestURI().getPath();
      File file = new File(folder, path);
      byte[] answer;
      if (method.equals("GET") && file.isFile())
         answer = Files.readAllBytes(file.toPath());
      else
      {
         String form = method.equals("POST") ? readAll(ex.getRequestBody()) : ex.getRequestURI().getRawQuery();
         Map<String, String> fields = decode(form);
         StringBuilder line = new StringBuilder(method + " " + path);
         for (Map.Entry<String, String> f : fields.entrySet())
            line.append(" " + f.getKey() + "=" + f.getValue().replace("\r", "\\r").replace("\n", "\\n"));
         System.out.println(line);
         answer = answer(path, fields).getBytes("UTF-8");
      }
      ex.sendResponseHeaders(200, answer.length);
      ex.getResponseBody().write(answer);
      ex.close();
   }

   String answer(String path, Map<String, String> fields)
   {
      String command = fields.get("command");
      if (command != null)
      {
         // Any session_id is taken and an unknown one starts a new session; an AICC LMS answers
         // error=3 to an unknown session id.
         Map<String, String> session = session(fields.get("session_id"));
         if (command.equalsIgnoreCase("PutParam"))
            keep(session, fields.get("aicc_data"));
         // Every command but GetParam answers error=0 here, where an AICC LMS answers error=1 to a
         // command it does not know.
         if (!command.equalsIgnoreCase("GetParam"))
            return OK;
         StringBuilder data = new StringBuilder(OK + "aicc_data=[Core]\r\n");
         for (String key : CORE)
            data.append(key + "=" + session.get(key) + "\r\n");
         return data + "[Core_Lesson]\r\n" + session.get("[Core_Lesson]");
      }
      if (path.endsWith("persistvars.jsp"))
      {
         if ("yes".equals(fields.get("put")))
         {
            persistVars = fields.get("vars");
            persistLoc = fields.get("loc");
         }
         if ("yes".equals(fields.get("get")))
            return "200 OK\r\n" + persistVars + (persistLoc == null ? "" : "AICC_Lesson_Location=" + persistLoc + "\r\n");
      }
      return "200 OK\r\n";
   }

   Map<String, String> session(String id)
   {
      Map<String, String> session = sessions.get(id);
      if (session == null)
      {
         session = new HashMap<String, String>();
         String[] start = {studentId, studentName, "", "credit", "not attempted", "", "00:00:00"};
         for (int i = 0; i < CORE.length; i++)
            session.put(CORE[i], start[i]);
         session.put("[Core_Lesson]", "");
         sessions.put(id, session);
      }
      return session;
   }

   // Keep the [Core] values and the [Core_Lesson] block of a PutParam
   void keep(Map<String, String> session, String aiccData)
   {
      String section = "";
      StringBuilder lesson = null;
      for (String line : aiccData.split("\r\n|\n"))
      {
         if (line.trim().startsWith("["))
         {
            section = line.trim().toUpperCase();
            if (section.equals("[CORE_LESSON]"))
               lesson = new StringBuilder();
         }
         else if (section.equals("[CORE_LESSON]"))
            lesson.append(line + "\r\n");
         else if (section.equals("[CORE]") && line.indexOf('=') > 0)
            for (String key : CORE)
               if (key.equalsIgnoreCase(line.substring(0, line.indexOf('=')).trim()))
                  session.put(key, line.substring(line.indexOf('=') + 1).trim());
      }
      if (lesson != null)
         session.put("[Core_Lesson]", lesson.toString());
   }

   static Map<String, String> decode(String form) throws IOException
   {
      Map<String, String> fields = new LinkedHashMap<String, String>();
      if (form != null && form.length() > 0)
         for (String pair : form.split("&"))
         {
            int eq = (pair.indexOf('=') < 0) ? pair.length() : pair.indexOf('=');
            fields.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                       java.net.URLDecoder.decode(pair.substring(Math.min(eq + 1, pair.length())), "UTF-8"));
         }
      return fields;
   }

   static String readAll(InputStream in) throws IOException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buff = new byte[4096];
      for (int n = in.read(buff); n > 0; n = in.read(buff))
         bytes.write(buff, 0, n);
      return bytes.toString("UTF-8");
   }
}
