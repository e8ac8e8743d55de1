/*
 * Writes three module jars into a temporary folder and compares getPatchProductData with a
 * hand-built map. The jars cover a titled jar with a versioned name, a titled jar whose version
 * comes only from its manifest, and an untitled jar. A second test checks that a missing module
 * raises PatchManagementException.
 */
package com.bea.cie.paf.attach;

import com.bea.cie.paf.TestJars;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import static org.junit.Assert.assertEquals;

public class CatalogHelperTest
{
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void getPatchProductDataReadsTheModuleManifests() throws Exception
  {
    // Core gets 1.2.0 from its name; Web has no version in its name, so its version 2.1 comes from
    // the manifest; lib has no title and must be absent even though it has a version.
    String[] modules = {"com.example.core_1.2.0.jar", "com.example.web.jar", "com.example.lib_3.0.jar"};
    module(modules[0], "Core", null);
    module(modules[1], "Web", "2.1");
    module(modules[2], null, "3.0");

    Map expected = new HashMap();
    expected.put("com.example.core" + CatalogHelper.PRODUCT_KEY_EXT, "Core");
    expected.put("com.example.core" + CatalogHelper.VERSION_KEY_EXT, "1.2.0");
    expected.put("com.example.web" + CatalogHelper.PRODUCT_KEY_EXT, "Web");
    expected.put("com.example.web" + CatalogHelper.VERSION_KEY_EXT, "2.1");
    // Four entries are expected: a product key and a version key for each of the two titled
    // modules.
    assertEquals(expected, CatalogHelper.getHelper().getPatchProductData(Arrays.asList(modules), _tmp.getRoot()));
  }

  @Test(expected = PatchManagementException.class)
  public void getPatchProductDataRefusesAMissingModule() throws Exception
  {
    CatalogHelper.getHelper().getPatchProductData(Arrays.asList(new String[]{"missing_1.0.jar"}), _tmp.getRoot());
  }

  private void module(String name, String title, String version) throws Exception
  {
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    if (title != null)
      attributes.put(Attributes.Name.IMPLEMENTATION_TITLE, title);
    if (version != null)
      attributes.put(Attributes.Name.IMPLEMENTATION_VERSION, version);
    // The jar holds only the manifest and no entries, which is all getPatchProductData reads.
    TestJars.write(new File(_tmp.getRoot(), name), manifest, new Object[0]);
  }
}
