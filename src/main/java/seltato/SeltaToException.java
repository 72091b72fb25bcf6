/*
 * Checked exception with a status, which is -1 unless one is given. It also holds an optional
 * error code that stays null unless the three-argument constructor supplies it.
 */
package seltato;

public class SeltaToException extends Exception 
{
   private int status;
   private Integer errorCode;
   
   public SeltaToException(String msg)
   {
      super(msg);
      status = -1;
   }

   public SeltaToException(int status, String msg)
   {
      super(msg);
      this.status = status;
   }

   public SeltaToException(int status, String msg, int errorCode)
   {
      super(msg);
      this.status = status;
      this.errorCode = new Integer(errorCode);
   }
   
   public int getStatus()
   {
      return status;
   }

   public Integer getErrorCode() {
     return errorCode;
   }   
   
   @Override
   public String toString()
   {
      String result = super.toString();
      // The default status -1 is left out of the text; any other status is appended, e.g. "...
      // Status 5".
      if (status != -1)
         result += " Status "+status;
      return result;
   }
}
