/*
 * Shows a modal AWT dialog with a content component in the centre and a single OK button below it.
 * The public constructor wraps a string in a label, and subclasses pass their own component
 * through the protected constructor. Both the button and the window's close control dispose the
 * dialog, which ends the blocking setVisible call in doModal.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/*******************************************************************************
**
** Message Box
** A modal dialog showing a message and an OK button that closes it
**
*******************************************************************************/

public class MessageBox extends Dialog implements ActionListener
{
   public MessageBox(Frame frame, java.lang.String title, java.lang.String message,
                     TitleMgrStrings strings)
   {
      this(frame, title, new Label(message), strings);
   }

   protected MessageBox(Frame frame, java.lang.String title, Component content,
                        TitleMgrStrings strings)
   {
      // The true argument makes the dialog modal, so setVisible in doModal blocks the calling
      // thread until dispose runs.
      super(frame, title, true);
      add(content, BorderLayout.CENTER);
      Panel buttons = new Panel();
      Button okButton = new Button(strings.getString("OK"));
      okButton.addActionListener(this);
      buttons.add(okButton);
      add(buttons, BorderLayout.SOUTH);
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            dispose();
         }
      });
      // pack sizes the dialog to its content first, so centring over the frame uses the final
      // size.
      pack();
      setLocationRelativeTo(frame);
   }

   // Show the box; returns once it is closed
   public void doModal()
   {
      setVisible(true);
   }

   public void actionPerformed(ActionEvent e)
   {
      dispose();
   }

   protected static TextArea readOnlyText(java.lang.String text)
   {
      // Gives 15 rows by 60 columns with only a vertical scrollbar, so long lines wrap instead of
      // scrolling sideways.
      TextArea area = new TextArea(text, 15, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
      area.setEditable(false);
      return area;
   }
}
