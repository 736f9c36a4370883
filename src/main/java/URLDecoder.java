/*
 * Reverses URL and JavaScript-style escaping and escapes text for HTML through three independent
 * static methods that share no state. unescape maps each %XX or %uXXXX escape to a single char
 * code. decode turns '+' into a space and gathers runs of %XX bytes to decode together as UTF-8.
 * convJS replaces newlines and double quotes with HTML markup.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

public class URLDecoder
{
	public static String unescape(String str)
  {
    if (str == null) {
      return str;
    }
    int i = 0;
    StringBuffer buf = new StringBuffer();
    try
    {
      while (i < str.length())
      {
        // At least two characters must follow '%'; otherwise the '%' is copied literally.
        if ((str.charAt(i) == '%') && (i < str.length() - 2))
        {
          // "%uXXXX" is a 16-bit JavaScript escape, "%XX" an 8-bit one
          if ((str.charAt(i + 1) == 'u') && (i < str.length() - 5))
          {
            buf.append((char)Integer.parseInt(str.substring(i + 2, i + 6), 16));
            // Together with the i++ below, this skips all six characters of "%uXXXX".
            i += 5;
          }
          else
          {
            buf.append((char)Integer.parseInt(str.substring(i + 1, i + 3), 16));
            i += 2;
          }
        }
        else {
          buf.append(str.charAt(i));
        }
        i++;
      }
      
      return buf.toString();
    }
    catch (NumberFormatException e)
    {
      buf.append(str);
      System.out.println("unescape(): Invalid JavaScript escape sequence at position =" + i + ", in string = " + str);
    }
    
    return buf.toString();
  }
	
	public static String decode(String encode_str)
  {
    // Delimiters come back as tokens, so the token after '%' holds the hex digits plus any literal
    // text, e.g. "%C3%A9x" yields %, C3, %, A9x.
    StringTokenizer st = new StringTokenizer(encode_str,"+%",true);
    StringBuffer buf = new StringBuffer();
    // The bytes of consecutive escapes, decoded together as UTF-8
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    while (st.hasMoreTokens())
    {
    	String next = st.nextToken();
    	if (next.equals("+"))
      {
    		appendBytes(buf, bytes);
    		buf.append(' ');
      }
    	else if (next.equals("%"))
      {
    		next = st.nextToken();
    		bytes.write(Integer.parseInt(next.substring(0,2),16));
    		// Literal text ends the byte run, so for "A9x" the bytes C3 A9 become "é" before "x"
    		// is appended.
    		if (next.length() > 2)
    			appendBytes(buf, bytes);
    		buf.append(next.substring(2));
      }
      else
      {
        buf.append(next);
      }
    }
    appendBytes(buf, bytes);
    return buf.toString();    
  } 

  static void appendBytes(StringBuffer buf, ByteArrayOutputStream bytes)
  {
    buf.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    // Resetting keeps flushed bytes from being decoded again.
    bytes.reset();
  }
  
  public static String convJS(String pszName)
	{
    if (pszName == null) {
      return pszName;
    } 
    StringBuffer reValue = new StringBuffer();
    int i = 0;
    while (i < pszName.length())
		{
      // A newline becomes "<br/>" and a double quote becomes "&quot;". All other characters pass
      // through unchanged.
      if (pszName.charAt(i) == '\n')
			{
        reValue.append("<br/>");
			}     
      else if (pszName.charAt(i) == '"')
			{
        reValue.append("&quot;");
			}
      else
      {
        reValue.append(pszName.charAt(i));
      }
      i++;       
    }
		return reValue.toString();
	}
}
