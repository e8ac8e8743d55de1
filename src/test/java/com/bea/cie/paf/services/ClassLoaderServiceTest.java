/*
 * Checks ClassLoaderService against files written into a temporary folder. It covers listing
 * module and feature jars by name prefix, picking the newest versioned jar, loading classes
 * through a cached loader built from added jars, and finding where a class was loaded from. The
 * service instance is shared, so clear() runs after each test to drop the cached loader and the
 * extraction folder property that one test sets.
 */
package com.bea.cie.paf.services;

import com.bea.cie.paf.TestJars;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ClassLoaderServiceTest
{
  /**
   * Probe exists on the test class path and, copied as bytes, in a jar the test writes; the loader
   * that defines it shows which copy was used.
   */
  public static class Probe
  {
  }

  private static final String PROBE = Probe.class.getName();

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private ClassLoaderService _service = ClassLoaderService.getService();

  @After
  public void clear()
  {
    _service.clearCachedClassLoader();
    System.clearProperty("SelfExtractionTask.temp.directory");
  }

  @Test
  public void getModuleJarsAndGetFeatureJarsListPrefixedJars() throws Exception
  {
    File modules = _tmp.newFolder("modules");
    // Three tm.a jars match the prefix tm.a. The .txt file is not a jar, other_1.0.jar has another
    // prefix, and the features/ jar is found only by getFeatureJars.
    String[] names = {"tm.a_1.0.jar", "tm.a_2.0.jar", "tm.a.jar", "tm.a_3.0.txt", "other_1.0.jar", "features/tm.f_1.0.jar"};
    new File(modules, "features").mkdir();
    for (int x = 0; x < names.length; x++)
      new File(modules, names[x]).createNewFile();

    // Compared as sets because the order in which the folder is listed is not fixed.
    assertEquals(new HashSet(Arrays.asList(new URL[]{url(modules, "tm.a_1.0.jar"), url(modules, "tm.a_2.0.jar"),
            url(modules, "tm.a.jar")})), new HashSet(_service.getModuleJars(modules, "tm.a")));
    // Passing "2" as well narrows the prefix tm.a_ to the single jar tm.a_2.0.jar.
    assertEquals(Arrays.asList(new URL[]{url(modules, "tm.a_2.0.jar")}), _service.getModuleJars(modules, "tm.a_", "2"));
    assertEquals(Arrays.asList(new URL[]{url(modules, "features/tm.f_1.0.jar")}), _service.getFeatureJars(modules, "tm.f"));
  }

  @Test
  public void getLatestJarPicksTheNewestVersionAndPassesOverNamesWithoutOne() throws Exception
  {
    File dir = _tmp.getRoot();
    // 1.10 beats 1.9 because parts compare as numbers (10 > 9), though it sorts first as text;
    // p_x.jar and p.jar carry no readable version and are passed over.
    List jars = Arrays.asList(new URL[]{url(dir, "p_1.9.jar"), url(dir, "p_1.10.jar"), url(dir, "p_x.jar"),
            url(dir, "p.jar")});
    assertEquals(url(dir, "p_1.10.jar"), _service.getLatestJar(jars));
    // A name with no underscore carries no version.
    assertNull(_service.getModuleVersion("/my_dir/a.jar"));
  }

  @Test
  public void getClassLoaderLoadsAddedJarsChildFirstUntilCleared() throws Exception
  {
    // Reads the compiled Probe bytes from the test classes folder, so it relies on test classes
    // being run from a folder, not a jar.
    byte[] probe = Files.readAllBytes(new File(Probe.class.getResource("ClassLoaderServiceTest$Probe.class").toURI()).toPath());
    File probeJar = TestJars.write(_tmp.newFile("probe.jar"), null,
            new Object[]{PROBE.replace('.', '/') + ".class", probe});

    ClassLoader loader = _service.getClassLoader(probeJar.toURI().toURL());
    // The loader defines Probe itself instead of handing it to its parent, which shows the added
    // jar is searched first.
    assertSame(loader, loader.loadClass(PROBE).getClassLoader());

    _service.clearCachedClassLoader();
    // After clearing, a loader with no added jars resolves Probe to the class-path copy.
    assertSame(Probe.class, _service.getClassLoader().loadClass(PROBE));

    // A jar nested in a folder of another jar is extracted first.
    _service.clearCachedClassLoader();
    System.setProperty("SelfExtractionTask.temp.directory", _tmp.newFolder("extract").getPath());
    File outer = TestJars.write(_tmp.newFile("outer.jar"), null,
            new Object[]{"features/probe.jar", Files.readAllBytes(probeJar.toPath())});
    // A jar: URL pointing at a jar inside outer.jar, which is extracted into the folder named by
    // the property set above.
    loader = _service.getClassLoader(new URL("jar:" + outer.toURI().toURL() + "!/features/probe.jar"));
    assertSame(loader, loader.loadClass(PROBE).getClassLoader());
  }

  @Test
  public void locateClassGivesTheClassPathFolderOrJar() throws Exception
  {
    // Test classes load from a folder, so the class-path root folder is returned, not the .class
    // file.
    File classes = _service.locateClass(ClassLoaderService.class);
    assertTrue(new File(classes, "com/bea/cie/paf/services/ClassLoaderService.class").isFile());
    // The resource-path form must resolve to the same class-path root.
    assertEquals(classes, _service.locateClass("com/bea/cie/paf/services/ClassLoaderService.class"));
    // JUnit loads from a jar, so the jar file itself is returned.
    File junitJar = _service.locateClass(Test.class);
    assertTrue(junitJar.isFile() && junitJar.getName().endsWith(".jar"));
  }

  private static URL url(File dir, String name) throws Exception
  {
    return new File(dir, name).toURI().toURL();
  }
}
