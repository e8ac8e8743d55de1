package com.bea.cie.paf.attach;

import com.bea.cie.paf.services.DelegationService;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

/**
 * Class used by the Patch Management jar to retrieve related product information
 * based on a list of installed modules and the location of the modules directory.
 */
public abstract class CatalogHelper
{
  /**
   * Key suffixes for entries in the map returned by getPatchProductData, appended to a product
   * key.
   */
  public static final String PRODUCT_KEY_EXT = ".product";
  public static final String VERSION_KEY_EXT = ".version";

  /**
   * Returns a <code>CatalogHelper</code> instance.
   *
   * @return a <code>CatalogHelper</code> instance
   */
  public static CatalogHelper getHelper()
  {
    try
    {
      // The delegate is found from the calling method, so this resolves to the static getHelper()
      // of com.bea.cie.paf.internal.attach.DelegateCatalogHelper.
      return (CatalogHelper)  DelegationService.getService().invokeDelegateMethod();
    }
    catch (InvocationTargetException ite)
    {
      // A RuntimeException or Error cause is rethrown here unchanged; checked causes are wrapped.
      DelegationService.handleThrowable(ite.getCause());
      throw new RuntimeException(ite.getCause());
    }
  }

  /**
   * Returns a map of product data for the list of modules (jars) and the directory
   * that contains those modules.
   *
   * @param modules a list of the jars installed on the system
   * @param modulesDir the directory that contains the modules
   * @return a <code>Map</code> containing product patching data
   * @throws PatchManagementException when an error with the attach task occurs
   */
  public abstract Map getPatchProductData(List modules, File modulesDir) throws PatchManagementException;
}
