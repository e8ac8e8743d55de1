/*
 * Checked exception declared by getPatchProductData and getPatchManager, carrying a message, a
 * cause, or both.
 */
package com.bea.cie.paf.attach;

public class PatchManagementException extends Exception
{

  public PatchManagementException(String msg)
  {
    super(msg);
  }


  public PatchManagementException(String msg, Throwable cause)
  {
    super(msg, cause);
  }


  public PatchManagementException(Throwable cause)
  {
    super(cause);
  }

}
