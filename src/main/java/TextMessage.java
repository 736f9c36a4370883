/*
 * Delivers one plain text mail by holding a raw SMTP conversation itself. send opens a socket to
 * port 25 and makes every exchange through command, which writes a line, skips multi-line reply
 * continuations and throws MailException unless the final reply starts with the expected code. The
 * constructor sets the envelope and body. The reader, stream and debug flag are set by send and
 * shared with command, so command works only inside send.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/*******************************************************************************
**
** Text Message
** A plain text mail, sent by SMTP to port 25 of the given host
**
*******************************************************************************/

public class TextMessage
{
   java.lang.String strFrom;
   java.lang.String strTo;
   java.lang.String strSubject;
   java.lang.String strBody;

   BufferedReader inReader;
   OutputStream outStream;
   boolean bDebug;

   public TextMessage(java.lang.String from, java.lang.String to, java.lang.String subject,
                      java.lang.String body, TitleMgrStrings strings)
   {
      strFrom = from;
      strTo = to;
      strSubject = subject;
      strBody = body;
   }

   public void send(java.lang.String host, boolean debug)
      throws UnknownHostException, IOException, MailException
   {
      bDebug = debug;
      Socket sock = new Socket(host, 25);
      try
      {
         inReader = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
         outStream = sock.getOutputStream();
         // A null line writes nothing and only reads the server's 220 greeting.
         command(null, "220");
         command("HELO " + sock.getLocalAddress().getHostName(), "250");
         command("MAIL FROM:<" + strFrom + ">", "250");
         StringTokenizer st = new StringTokenizer(strTo, ",;");
         while (st.hasMoreTokens())
            command("RCPT TO:<" + st.nextToken().trim() + ">", "25");
         command("DATA", "354");

         java.lang.StringBuffer data = new java.lang.StringBuffer();
         data.append("From: " + strFrom + "\r\n");
         data.append("To: " + strTo + "\r\n");
         data.append("Subject: " + strSubject + "\r\n\r\n");
         // A limit of -1 keeps trailing empty lines. A line starting with a dot gets a second dot,
         // so the server does not read it as the end of the data.
         java.lang.String lines[] = strBody.split("\r\n|\r|\n", -1);
         for (int i = 0; i < lines.length; i++)
         {
            if (lines[i].startsWith("."))
               data.append('.');
            data.append(lines[i] + "\r\n");
         }
         // The lone dot ends the data; command appends the final CRLF, producing the CRLF.CRLF
         // terminator after the last body line.
         data.append(".");
         command(data.toString(), "250");
         command("QUIT", "221");
      }
      finally
      {
         sock.close();
      }
   }

   // Send one line (or the mail text) and check the reply code
   protected void command(java.lang.String line, java.lang.String expected)
      throws IOException, MailException
   {
      if (line != null)
      {
         if (bDebug)
            System.out.println ("> " + line);
         outStream.write((line + "\r\n").getBytes("UTF-8"));
         outStream.flush();
      }
      java.lang.String reply = inReader.readLine();
      while ((reply != null) && (reply.length() > 3) && (reply.charAt(3) == '-'))
      {
         if (bDebug)
            System.out.println ("< " + reply);
         reply = inReader.readLine();
      }
      if (bDebug)
         System.out.println ("< " + reply);
      if ((reply == null) || !reply.startsWith(expected))
         throw new MailException(reply);
   }
}
