/*
 * Each getFactory call returns a new factory, and each getPatchManager call returns a new
 * PatchManagerImpl, so managers share no state.
 */
package com.bea.cie.paf.internal.attach;

import com.bea.cie.paf.attach.PatchManager;
import com.bea.cie.paf.attach.PatchManagerFactory;

/**
 * Delegate of PatchManagerFactory, called through DelegationService.
 */
public class DelegatePatchManagerFactory extends PatchManagerFactory
{
  public static PatchManagerFactory getFactory()
  {
    return new DelegatePatchManagerFactory();
  }

  public PatchManager getPatchManager()
  {
    return new PatchManagerImpl();
  }
}
