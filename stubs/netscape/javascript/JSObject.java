/*
 * Stand-in for the browser's netscape.javascript.JSObject, the applet's way into its page's
 * script. No browser runs here: eval prints the script on standard output, where the page
 * would run it.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
   public static JSObject getWindow(Applet applet)
   {
      return new JSObject();
   }

   public Object eval(String script)
   {
      System.out.println("eval: " + script);
      // Always null, unlike the browser, which returns the script's result.
      return null;
   }
}
