/*
 * Checks DelegationService, which finds the newest com.bea.cie.paf-impl jar and calls delegate
 * methods through it. One test splits target/classes on the com/bea/cie/paf/internal/ package into
 * an API jar and an implementation jar. It loads the API jar in an isolated loader, so the
 * delegate can only come from the modules folder given. Other tests check the parameter checks of
 * invokeDelegateMethod and which throwables handleThrowable rethrows.
 */
package com.bea.cie.paf.services;

import com.bea.cie.paf.TestJars;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DelegationServiceTest
{
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private DelegationService _service = DelegationService.getService();

  @Test
  public void getLatestPafJarPicksTheNewestImplementationJar() throws Exception
  {
    // 1.10 must win over 1.9, and com.bea.cie.paf_2.0.jar must be passed over despite its higher
    // version, since it does not carry the -impl name.
    _tmp.newFile("com.bea.cie.paf-impl_1.9.jar");
    File newest = _tmp.newFile("com.bea.cie.paf-impl_1.10.jar");
    _tmp.newFile("com.bea.cie.paf_2.0.jar");
    assertEquals(newest.toURI().toURL(), _service.getLatestPafJar(_tmp.getRoot()));
  }

  @Test
  public void getFactoryLoadsTheImplementationJarOfAModulesFolderAfterAMiss() throws Exception
  {
    // The API jar alone, in a loader of its own, holds a nested file that is no jar.
    File classes = new File("target/classes");
    // Every class except the internal package, so the API jar cannot find a delegate inside
    // itself.
    List api = classes(classes, "", false, new ArrayList());
    // A name then its content: the entry looks like a newer implementation jar but ends in .txt
    // and holds plain text, so it must not be taken as the implementation.
    api.add("com.bea.cie.paf-impl_9.0.txt");
    api.add("not a jar");
    File apiJar = TestJars.write(new File(_tmp.getRoot(), "api/com.bea.cie.paf.jar"), null, api.toArray());
    File modules = _tmp.newFolder("modules");
    TestJars.write(new File(modules, "com.bea.cie.paf-impl_1.0.jar"), null,
            classes(classes, "", true, new ArrayList()).toArray());

    // A null parent keeps target/classes, which is on the test class path, out of reach, so only
    // the API jar and the platform classes are visible.
    ClassLoader loader = new URLClassLoader(new URL[]{apiJar.toURI().toURL()}, null);
    Class factory = loader.loadClass("com.bea.cie.paf.attach.PatchManagerFactory");
    try
    {
      // Without a modules folder no implementation jar is found, so the call must throw.
      factory.getMethod("getFactory", new Class[0]).invoke(null, new Object[0]);
      fail();
    }
    catch (InvocationTargetException e)
    {
      // The chain is InvocationTargetException, then the service's own exception, then the
      // ClassNotFoundException for the delegate class.
      assertTrue(e.getCause().getCause() instanceof ClassNotFoundException);
    }
    Method getFactory = factory.getMethod("getFactory", new Class[]{File.class});
    // Given the modules folder, the service loads com.bea.cie.paf-impl_1.0.jar and builds the
    // delegate from it.
    Object delegate = getFactory.invoke(null, new Object[]{modules});
    assertEquals("com.bea.cie.paf.internal.attach.DelegatePatchManagerFactory", delegate.getClass().getName());
    // The delegate is defined by a loader made for the implementation jar, not by the API jar's
    // loader.
    assertNotSame(loader, delegate.getClass().getClassLoader());

    // Searching the API jar for nested jars leaves it open no more than its own loader does.
    ((URLClassLoader) loader).close();
    // /proc/self/fd lists this process's open files on Linux; elsewhere listFiles returns null and
    // the loop checks nothing.
    File[] fds = new File("/proc/self/fd").listFiles();
    for (int x = 0; fds != null && x < fds.length; x++)
      assertNotEquals(apiJar.getCanonicalFile(), fds[x].getCanonicalFile());
  }

  @Test
  public void invokeDelegateMethodRefusesMismatchedParametersAndMissingDelegates() throws Exception
  {
    // A null array and a two-element array both fail to match the single declared String type.
    Object[][] params = {null, {"a", "b"}};
    for (int x = 0; x < params.length; x++)
    {
      try
      {
        _service.invokeDelegateMethod(new Class[]{String.class}, params[x]);
        fail();
      }
      catch (ClassLoaderServiceException e)
      {
        assertTrue(e.getMessage().startsWith("Parameter type size"));
      }
    }
    try
    {
      // A delegate class that does not exist is reported as ClassLoaderServiceException with
      // ClassNotFoundException as its cause.
      _service.invokeDelegateMethod("com.bea.cie.paf.attach.NoSuchHelper", "getHelper", null, null);
      fail();
    }
    catch (ClassLoaderServiceException e)
    {
      assertTrue(e.getCause() instanceof ClassNotFoundException);
    }
  }

  @Test
  public void handleThrowableRethrowsOnlyUncheckedThrowables()
  {
    // One RuntimeException and one Error, both of which must come back as the very same object.
    Throwable[] unchecked = {new IllegalStateException(), new LinkageError()};
    for (int x = 0; x < unchecked.length; x++)
    {
      try
      {
        DelegationService.handleThrowable(unchecked[x]);
        fail();
      }
      catch (IllegalStateException e)
      {
        assertSame(unchecked[x], e);
      }
      catch (LinkageError e)
      {
        assertSame(unchecked[x], e);
      }
    }
    // A checked exception and null must both return normally.
    DelegationService.handleThrowable(new IOException("only logged"));
    DelegationService.handleThrowable(null);
  }

  /**
   * Adds the name and bytes of each file below dir, of com.bea.cie.paf.internal alone or of all
   * but it.
   */
  private static List classes(File dir, String path, boolean internal, List entries) throws IOException
  {
    // Fills entries with a name followed by its bytes, the alternating form TestJars.write
    // expects.
    File[] files = dir.listFiles();
    for (int x = 0; x < files.length; x++)
    {
      String name = path + files[x].getName();
      if (files[x].isDirectory())
        classes(files[x], name + "/", internal, entries);
      else if (name.startsWith("com/bea/cie/paf/internal/") == internal)
      {
        entries.add(name);
        entries.add(Files.readAllBytes(files[x].toPath()));
      }
    }
    return entries;
  }
}
