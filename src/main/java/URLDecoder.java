import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

public class URLDecoder
{
	public static String unescape(String paramString)
  {
    if (paramString == null) {
      return paramString;
    }
    int i = 0;
    StringBuffer localStringBuffer = new StringBuffer();
    try
    {
      while (i < paramString.length())
      {
        // Percent decoding starts only when at least two characters follow '%'. A '%' nearer the
        // end is copied as it is.
        if ((paramString.charAt(i) == '%') && (i < paramString.length() - 2))
        {
          // "%uXXXX" is a 16-bit JavaScript escape, "%XX" an 8-bit one
          if ((paramString.charAt(i + 1) == 'u') && (i < paramString.length() - 5))
          {
            // Four hex digits become one 16-bit char. Together with the i++ below, i moves past
            // all six characters of "%uXXXX".
            localStringBuffer.append((char)Integer.parseInt(paramString.substring(i + 2, i + 6), 16));
            i += 5;
          }
          else
          {
            localStringBuffer.append((char)Integer.parseInt(paramString.substring(i + 1, i + 3), 16));
            i += 2;
          }
        }
        else {
          localStringBuffer.append(paramString.charAt(i));
        }
        i++;
      }
      
      return localStringBuffer.toString();
    }
    catch (NumberFormatException localNumberFormatException)
    {
      // If a hex digit is bad, the result is the text decoded so far followed by the whole
      // original input.
      localStringBuffer.append(paramString);
      System.out.println("unescape(): Invalid JavaScript escape sequence at position =" + i + ", in string = " + paramString);
    }
    
    return localStringBuffer.toString();
  }
	
	public static String decode(String encode_str)
  {
    // Returning the delimiters as tokens lets '+' and '%' be told apart. For example, "a%41b"
    // splits into "a", "%", "41b" and decodes to "aAb".
    StringTokenizer st = new StringTokenizer(encode_str,"+%",true);
    StringBuffer buf = new StringBuffer();
    // The bytes of consecutive escapes, decoded together as UTF-8
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    while (st.hasMoreTokens())
    {
    	String next = st.nextToken();
    	byte []temp = new byte[1];
    	if (next.equals("+"))
      {
    		appendBytes(buf, bytes);
    		buf.append(' ');
      }
    	else if (next.equals("%"))
      {
    		next = st.nextToken();
    		temp[0] = (byte) Integer.parseInt(next.substring(0,2),16);
    		bytes.write(temp, 0, 1);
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
