package com.bea.cie.paf.services;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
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
    _tmp.newFile("com.bea.cie.paf-impl_1.9.jar");
    File newest = _tmp.newFile("com.bea.cie.paf-impl_1.10.jar");
    _tmp.newFile("com.bea.cie.paf_2.0.jar");
    assertEquals(newest.toURI().toURL(), _service.getLatestPafJar(_tmp.getRoot()));
  }

  @Test
  public void invokeDelegateMethodRefusesMismatchedParametersAndMissingDelegates() throws Exception
  {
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
    DelegationService.handleThrowable(new IOException("only logged"));
    DelegationService.handleThrowable(null);
  }
}
