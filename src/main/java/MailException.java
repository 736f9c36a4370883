/*******************************************************************************
**
** Mail Exception: the mail server answered with an unexpected reply
**
*******************************************************************************/

public class MailException extends Exception
{
   public MailException(java.lang.String message)
   {
      // Holds the server's reply line, or null when the connection closed.
      super(message);
   }
}
