import java.awt.Frame;

/*******************************************************************************
**
** Large Multi Line Message Box: a whole test report in a scrolling text area
**
*******************************************************************************/

public class LargeMultiLineMessageBox extends MessageBox
{
   public LargeMultiLineMessageBox(Frame frame, java.lang.String title, java.lang.String message,
                                   TitleMgrStrings strings)
   {
      // The report goes in a 15-row, 60-column read-only area, so any length fits a box of fixed
      // size.
      super(frame, title, readOnlyText(message), strings);
   }
}
