/*
 * Shows a message as a column of labels, one for each line of text, in a one-column grid with as
 * many rows as there are lines.
 */
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

/*******************************************************************************
**
** Multi Line Message Box: the message shown one line per line break
**
*******************************************************************************/

public class MultiLineMessageBox extends MessageBox
{
   public MultiLineMessageBox(Frame frame, java.lang.String title, java.lang.String message,
                              TitleMgrStrings strings)
   {
      super(frame, title, lines(message), strings);
   }

   protected static Panel lines(java.lang.String message)
   {
      // CRLF, CR and LF all count as breaks; split drops trailing empty lines, so "one\r\ntwo\n"
      // gives two labels.
      java.lang.String arrLines[] = message.split("\r\n|\r|\n");
      Panel panel = new Panel(new GridLayout(arrLines.length, 1));
      for (int i = 0; i < arrLines.length; i++)
         panel.add(new Label(arrLines[i]));
      return panel;
   }
}
