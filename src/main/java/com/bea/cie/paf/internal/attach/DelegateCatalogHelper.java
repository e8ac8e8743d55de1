/*
 * Reads product titles and versions out of module jar manifests. getPatchProductData walks the
 * list of module names and calls readMainAttributes once per jar, which opens the jar, takes its
 * main attributes and closes it again. The walk stops with PatchManagementException at the first
 * missing folder, missing module or unreadable jar. A jar with no manifest or no title is skipped
 * rather than failing the call.
 */
package com.bea.cie.paf.internal.attach;

import com.bea.cie.paf.attach.CatalogHelper;
import com.bea.cie.paf.attach.PatchManagementException;
import com.bea.cie.paf.services.ClassLoaderService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Delegate of CatalogHelper, called through DelegationService.
 */
public class DelegateCatalogHelper extends CatalogHelper
{
  public static CatalogHelper getHelper()
  {
    // Each call builds a new helper; the class has no fields, so nothing is shared between
    // callers.
    return new DelegateCatalogHelper();
  }

  /**
   * For each module jar name, such as com.example.core_1.2.0.jar, maps the product key
   * (com.example.core) plus PRODUCT_KEY_EXT to the manifest's Implementation-Title, and plus
   * VERSION_KEY_EXT to its Implementation-Version or else the version in the file name. Modules
   * without an Implementation-Title are left out.
   */
  public Map getPatchProductData(List modules, File modulesDir) throws PatchManagementException
  {
    // A null or non-folder argument is refused before any module is read, so an empty list with a
    // bad folder still fails.
    if (modulesDir == null || !modulesDir.isDirectory())
      throw new PatchManagementException("Modules folder not found: " + modulesDir);
    Map data = new HashMap();
    for (int x = 0; x < modules.size(); x++)
    {
      String module = (String) modules.get(x);
      // Throws for a missing module, so one bad name fails the whole call, not just that entry.
      Attributes attributes = readMainAttributes(new File(modulesDir, module));
      String title = attributes == null ? null : attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
      if (title == null)
        continue;

      // For com.example.core_1.2.0.jar this yields 1.2.0; for com.example.web.jar it yields null.
      String fileVersion = ClassLoaderService.getService().getModuleVersion(module);
      String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
      if (version == null)
        version = fileVersion;
      // Trace: com.example.core_1.2.0.jar becomes com.example.core_1.2.0, then the cut at the last
      // '_' leaves com.example.core; com.example.web.jar with no file version keeps
      // com.example.web whole.
      String key = module.endsWith(".jar") ? module.substring(0, module.length() - 4) : module;
      if (fileVersion != null)
        key = key.substring(0, key.lastIndexOf('_'));
      data.put(key + PRODUCT_KEY_EXT, title);
      // The version may be null when neither the manifest nor the name gives one; HashMap stores
      // it as is.
      data.put(key + VERSION_KEY_EXT, version);
    }
    return data;
  }

  private Attributes readMainAttributes(File module) throws PatchManagementException
  {
    if (!module.isFile())
      throw new PatchManagementException("Module not found: " + module);
    JarFile jar = null;
    try
    {
      jar = new JarFile(module);
      Manifest manifest = jar.getManifest();
      return manifest == null ? null : manifest.getMainAttributes();
    }
    catch (IOException e)
    {
      throw new PatchManagementException("Module is not a readable jar: " + module, e);
    }
    finally
    {
      // The jar is closed in finally even when getManifest fails; a failed close is ignored
      // because the attributes are already in hand.
      if (jar != null)
      {
        try
        {
          jar.close();
        }
        catch (IOException e)
        {
          // ignore
        }
      }
    }
  }
}
