/*******************************************************************************
**
** One named entry of the applet's lists: a page variable or a form element
**
*******************************************************************************/

public class ArrObject
{
   /**
    * Null until set; the tests find entries by name without regard to case.
    */
   java.lang.String strName = null;
   java.lang.String strValue = null;

   // variables: persisted; form elements: not yet submitted
   boolean bFlag = false;
}
