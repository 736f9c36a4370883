/*
 * Stand-in for the applet's host, a browser with a Java plug-in, which can't be had here. It does
 * the browser's part and no more: it shows TitleMgrApplet in a window, gives it its page's URL and
 * its applet tag's params, and makes the calls that the page's script would make.
 *
 *   PageHost <page URL> [name=value ...]
 *
 * The page URL is the document base (the code base is its folder); each name=value is one
 * <param> of the applet tag. Standard input then gives one call a line, as the script makes it:
 *
 *   setVariable("VarName", "Ann", null)
 *   getRemainingTime('quiz', true, false, false, false)
 *
 * a method name and its arguments, each a "..." or '...' string (escapes \n \r \t \\ \" \'), an
 * integer, true, false or null. Each call prints "=> " and its result, or the exception.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageHost implements AppletStub
{
   URL documentBase;
   Map<String, String> params = new HashMap<String, String>();
   Frame frame;
   TitleMgrApplet applet;

   public static void main(String[] args) throws Exception
   {
      final PageHost host = new PageHost(args[0], Arrays.copyOfRange(args, 1, args.length));
      host.frame.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            host.close();
            System.exit(0);
         }
      });
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line = in.readLine(); line != null; line = in.readLine())
         if (line.trim().length() > 0)
            System.out.println("=> " + host.call(line.trim()));
      host.close();
      System.exit(0);
   }

   // Load the page: the applet goes into its window before init, as in a browser
   public PageHost(String page, String... tagParams) throws MalformedURLException
   {
      documentBase = new URL(page);
      for (String p : tagParams)
         params.put(p.substring(0, p.indexOf('=')).toLowerCase(), p.substring(p.indexOf('=') + 1));
      frame = new Frame("TitleMgrApplet - " + page);
      applet = new TitleMgrApplet();
      applet.setStub(this);
      frame.add(applet);
      applet.setSize(430, 270);
      applet.init();
      applet.start();
      frame.setVisible(true);
   }

   // Leave the page
   public void close()
   {
      applet.stop();
      applet.destroy();
      frame.dispose();
   }

   // One call of the page's script: the applet's public method of that name and argument count
   public Object call(String line)
   {
      try
      {
         String name = line.substring(0, line.indexOf('(')).trim();
         List<Object> args = parseArgs(line.substring(line.indexOf('(') + 1, line.lastIndexOf(')')));
         for (Method m : TitleMgrApplet.class.getMethods())
         {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size())
               continue;
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < types.length; i++)
               if (types[i] == String.class && args.get(i) != null)
                  args.set(i, args.get(i).toString());
            return m.invoke(applet, args.toArray());
         }
         return new NoSuchMethodException(name + " with " + args.size() + " arguments");
      }
      catch (InvocationTargetException e)
      {
         return e.getCause();
      }
      catch (Exception e)
      {
         return e;
      }
   }

   static List<Object> parseArgs(String s)
   {
      List<Object> args = new ArrayList<Object>();
      int i = 0;
      while (i < s.length())
      {
         char c = s.charAt(i);
         if (c == ',' || Character.isWhitespace(c))
            i++;
         else if (c == '"' || c == '\'')
         {
            StringBuilder str = new StringBuilder();
            for (i++; s.charAt(i) != c; i++)
            {
               char d = s.charAt(i);
               if (d == '\\')
               {
                  d = s.charAt(++i);
                  d = (d == 'n') ? '\n' : (d == 'r') ? '\r' : (d == 't') ? '\t' : d;
               }
               str.append(d);
            }
            i++;
            args.add(str.toString());
         }
         else
         {
            int end = s.indexOf(',', i);
            if (end < 0)
               end = s.length();
            String word = s.substring(i, end).trim();
            if (word.equals("null"))
               args.add(null);
            else if (word.equals("true") || word.equals("false"))
               args.add(Boolean.valueOf(word));
            else
               args.add(Integer.valueOf(word));
            i = end;
         }
      }
      return args;
   }

   public boolean isActive()
   {
      // Always true in this stub, even before start and after stop, where a browser's stub reports
      // false.
      return true;
   }

   public URL getDocumentBase()
   {
      return documentBase;
   }

   public URL getCodeBase()
   {
      try
      {
         return new URL(documentBase, ".");
      }
      catch (MalformedURLException e)
      {
         return documentBase;
      }
   }

   public String getParameter(String name)
   {
      return params.get(name.toLowerCase());
   }

   public AppletContext getAppletContext()
   {
      // Null in this stub, so the applet gets no context for showing documents; a browser gives
      // one.
      return null;
   }

   public void appletResize(int width, int height)
   {
      applet.setPreferredSize(new Dimension(width, height));
      frame.pack();
   }
}
