/*
 * Builds a modal box with the message as a label above a read-only scrolling text area of the
 * details, and passes that panel to MessageBox as its content.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

/*******************************************************************************
**
** Details Message Box: a message above the server's details
**
*******************************************************************************/

public class DetailsMessageBox extends MessageBox
{
   public DetailsMessageBox(Frame frame, java.lang.String title, java.lang.String message,
                            java.lang.String details, TitleMgrStrings strings)
   {
      super(frame, title, withDetails(message, details), strings);
   }

   /**
    * Must be static because it runs as an argument to super(), before the instance exists; with
    * BorderLayout the details area takes all the space below the message.
    */
   protected static Panel withDetails(java.lang.String message, java.lang.String details)
   {
      Panel panel = new Panel(new BorderLayout());
      panel.add(new Label(message), BorderLayout.NORTH);
      panel.add(readOnlyText(details), BorderLayout.CENTER);
      return panel;
   }
}
