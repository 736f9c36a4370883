/*
 * Sends form fields to one fixed URL and returns the response stream for the caller to read and
 * close. encodeFields turns a Properties object into name=value pairs joined by ampersands, each
 * side URL-encoded as UTF-8. POST writes that string as the request body, and GET appends it to
 * the query string. Both paths disable caching.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/*******************************************************************************
**
** HTTP requests to the web server or the LMS: form fields sent by POST or GET,
** the response body handed back to the caller
**
*******************************************************************************/

public class TrivantisHttp
{
   URL url;

   public TrivantisHttp(URL url)
   {
      this.url = url;
   }

   public InputStream sendPostMessage(Properties prop, boolean debug) throws IOException
   {
      java.lang.String data = encodeFields(prop);
      if (debug)
         System.out.println ("POST " + url + "\r\n" + data);
      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream out = conn.getOutputStream();
      out.write(data.getBytes("UTF-8"));
      out.close();
      // getInputStream sends the request; an HTTP error status surfaces here as an IOException.
      return conn.getInputStream();
   }

   public InputStream sendGetMessage(boolean debug) throws IOException
   {
      return sendGet(url, debug);
   }

   public InputStream sendGetMessage(Properties prop, boolean debug) throws IOException
   {
      // A URL that already has a query gets the fields after an ampersand; otherwise a question
      // mark starts the query.
      java.lang.String sep = (url.getQuery() == null) ? "?" : "&";
      return sendGet(new URL(url.toExternalForm() + sep + encodeFields(prop)), debug);
   }

   protected InputStream sendGet(URL getURL, boolean debug) throws IOException
   {
      if (debug)
         System.out.println ("GET " + getURL);
      HttpURLConnection conn = (HttpURLConnection)getURL.openConnection();
      conn.setUseCaches(false);
      return conn.getInputStream();
   }

   protected static java.lang.String encodeFields(Properties prop) throws IOException
   {
      java.lang.StringBuffer buff = new java.lang.StringBuffer();
      // propertyNames also yields keys from a default level, in hash table order rather than
      // insertion order. URLEncoder turns a space into a plus, so "good & fast" becomes
      // good+%26+fast.
      for (Enumeration e = prop.propertyNames(); e.hasMoreElements(); )
      {
         java.lang.String name = (java.lang.String)e.nextElement();
         if (buff.length() > 0)
            buff.append('&');
         buff.append(URLEncoder.encode(name, "UTF-8"));
         buff.append('=');
         buff.append(URLEncoder.encode(prop.getProperty(name), "UTF-8"));
      }
      return buff.toString();
   }
}
