/*
 * Unchecked exception DelegationService throws on mismatched parameter arrays and to wrap
 * reflection and malformed-URL failures without declaring them.
 */
package com.bea.cie.paf.services;

public class ClassLoaderServiceException extends RuntimeException
{
  public ClassLoaderServiceException()
  {
  }

  public ClassLoaderServiceException(String message)
  {
    super(message);
  }

  public ClassLoaderServiceException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public ClassLoaderServiceException(Throwable cause)
  {
    super(cause);
  }
}
