package com.bea.cie.paf.attach;

import com.bea.cie.paf.services.DelegationService;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

/**
 * Factory class that creates a PatchManager.
 */
public abstract class PatchManagerFactory
{

  /**
   * Returns a <code>PatchManagerFactory</code> instance.
   *
   * @return a <code>PatchManagerFactory</code> instance
   */
  public static PatchManagerFactory getFactory()
  {
    // With a null directory, only the default search locations and the
    // DelegationService.modules.dir property are used.
    return getFactory(null);
  }

  /**
   * Returns a <code>PatchManagerFactory</code> instance that loads the latest PAF jar located in <code>modulesDir</code>.
   *
   * @param modulesDir the modules directory
   * @return a <code>PatchManagerFactory</code> instance
   */
  public static PatchManagerFactory getFactory(File modulesDir)
  {
    try
    {
      DelegationService delegationService = DelegationService.getService();
      // This has to run before the delegate call. The PAF jar is chosen only once, so a later load
      // with a null directory keeps the jar picked here.
      delegationService.getPatchClassLoader(modulesDir);
      return (PatchManagerFactory) delegationService.invokeDelegateMethod();
    }
    catch (InvocationTargetException ite)
    {
      DelegationService.handleThrowable(ite.getCause());
      // Checked causes are only logged by handleThrowable, so they are wrapped here.
      throw new RuntimeException(ite.getCause());
    }
  }

  /**
   * Returns a <code>PatchManager</code> instance.
   */
  public abstract PatchManager getPatchManager() throws PatchManagementException;
}
