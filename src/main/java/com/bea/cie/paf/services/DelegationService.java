package com.bea.cie.paf.services;

import com.bea.plateng.common.util.logging.Log;
import com.bea.plateng.common.util.logging.LogFactory;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

///////////////////////////////////////////////////////////////////////////
//
// A Utility to load a jar from a given source.  This is to allow reflection
// calls to not directly reference the patch management classes. This also
// provides a facility to load the latest paf jar if more than one is
// available on a system.
///////////////////////////////////////////////////////////////////////////
public class DelegationService
{
  public static final String PACKAGE_PREFIX = "com.bea.cie.paf";
  public static final String INTERNAL = "internal";
  public static final String IMPL_MODULE_PREFIX = "com.bea.cie.paf-impl_";

  // A class we will use to determine if we've loaded the 'internal' jar file
  public static final String IMPL_CHECK_CLASS = "com.bea.cie.paf.internal.attach.PatchManagerImpl";

  // System property that determines the location of the PAF jar
  public static final String MODULES_DIR_PROPERTY = "DelegationService.modules.dir";

  private static final Log _log = LogFactory.getLog(DelegationService.class);
  private boolean _pafLoaded = false;
  /**
   * Created eagerly. There is one instance for each loader of this class.
   */
  private static DelegationService _service = new DelegationService();

  private DelegationService()
  {
  }

  public static DelegationService getService()
  {
    return _service;
  }

  public Object invokeDelegateMethod() throws InvocationTargetException
  {
    // The Throwable must be created here, so that frame 1 of its stack is the method that called
    // this one. Call it directly from the method whose delegate is wanted.
    return invokeDelegateMethod(new Throwable());
  }

  protected Object invokeDelegateMethod(Throwable t) throws InvocationTargetException
  {
    StackTraceElement[] elements = t.getStackTrace();
    // A call from CatalogHelper.getHelper() yields "com.bea.cie.paf.attach.CatalogHelper" and
    // "getHelper".
    return invokeDelegateMethod(elements[1].getClassName(), elements[1].getMethodName(), null, null);
  }

  public Object invokeDelegateMethod(Class[] paramTypes, Object[] params) throws InvocationTargetException
  {
    // Created in this method, so frame 1 is the direct caller, as in the no-argument form.
    Throwable t = new Throwable();
    StackTraceElement[] elements = t.getStackTrace();
    return invokeDelegateMethod(elements[1].getClassName(), elements[1].getMethodName(), paramTypes, params);

  }

  /**
   * Calls the specified delegate method. The delegate class for <code>className</code> is named
   * <tt>Delegate</tt> followed by the simple class name and lives in the matching package below
   * <tt>com.bea.cie.paf.internal</tt>; its static <code>methodName</code> method is called using the
   * specified parameter types and params.
   * <br>For example,
   * <code>invokeDelegateMethod("com.bea.cie.paf.attach.types.IPatchInfo", "getID", null, null)</code>
   * calls the static <tt>getID()</tt> method of
   * <code>com.bea.cie.paf.internal.attach.types.DelegateIPatchInfo</code>.
   *
   * @param className the name of the class whose static method we want to call
   * @param methodName the name of the method to invoke
   * @param paramTypes the list of parameter types this method call will expect
   * @param params the list of parameter values this method call will expect
   * @return the value returned by the delegate method
   * @throws InvocationTargetException thrown if an error occurred in calling the specified method. The specific
   * exception that caused this exception can be retrieved by e.getCause().
   */
  public Object invokeDelegateMethod(String className, String methodName, Class[] paramTypes, Object[] params)
          throws InvocationTargetException
  {
    // paramTypes and params must both be null, or both be non-null with equal lengths.
    if((paramTypes != null && params != null && paramTypes.length != params.length) ||
       (paramTypes == null && params != null) || (paramTypes != null && params == null))
      throw new ClassLoaderServiceException("Parameter type size does not match parameter object size.");

      
    // Get the classloader that has the attach task in it
    ClassLoader cl = getPatchClassLoader();
    
    // The previous context loader is restored in finally, even when the delegate throws.
    ClassLoader origCl = Thread.currentThread().getContextClassLoader();
    // Set the patch classloader as the context classloader for the duration of the call.
    Thread.currentThread().setContextClassLoader(cl);

    try
    {

      // Determine the classpath and object references
      String delegateClassName = "Delegate" + className.substring(className.lastIndexOf('.') +1);

      String classPackage = className.substring(0, className.lastIndexOf('.'));

      // Splice in the relevant package - append the right-hand side of the package name to
      // the "internal" to the correct package.
      String packageName = INTERNAL + classPackage.substring(PACKAGE_PREFIX.length());

      // For the example above, this loads "com.bea.cie.paf.internal.attach.DelegateCatalogHelper".
      Class cls = cl.loadClass(PACKAGE_PREFIX + "." + packageName + "." + delegateClassName);

      Method method = cls.getMethod(methodName, paramTypes);
      // The delegate must be static and public. An InvocationTargetException passes to the caller
      // unwrapped.
      return method.invoke(null, params);
    }
    catch (ClassNotFoundException e)
    {
      throw new ClassLoaderServiceException(e);
    }
    catch (NoSuchMethodException e)
    {
      throw new ClassLoaderServiceException(e);
    }
    catch (IllegalAccessException e)
    {
      throw new ClassLoaderServiceException(e);
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(origCl);
    }

  }

  /// PAF management
  /**
   * This method loads the most recent Patch Management framework, then returns the classloader
   * associated with that loaded PAF jar.
   */
  public ClassLoader getPatchClassLoader()
  {
    return getPatchClassLoader(null);
  }

  /**
   * Loads the most recent version of PAF jar found.
   */
  public ClassLoader getPatchClassLoader(File modulesDir)
  {
    loadPafJar(modulesDir); 
    return ClassLoaderService.getService().getClassLoader();
  }

  private boolean loadPafJar(File modulesDir)
  {
    // Runs its search only until a jar is loaded. After that, the modulesDir of later calls is
    // ignored.
    if(!_pafLoaded)
    {
      // The only way its loaded is if its loaded somewhere above this current classloader. Unlikely,
      // but lets check anyway.
      _pafLoaded = ClassLoaderService.getService().isClassLoaded(IMPL_CHECK_CLASS, 
              ClassLoaderService.getService().getClassLoader().getParent());

      if(!_pafLoaded)
      {
        try
        {
          File dir = modulesDir;
          // Lets see if we want to override with a system property
          String propertyDir = System.getProperty(MODULES_DIR_PROPERTY);
          // When set and non-empty, the property replaces the modulesDir argument.
          if(propertyDir != null && propertyDir.length() > 0)
            dir = new File(propertyDir);
          URL latestPafJar = getLatestPafJar(dir);
          _log.debug("Located most recent paf jar at " + latestPafJar);
          // When no jar is found the URL is null, so nothing is added and a later call searches
          // again.
          ClassLoaderService.getService().getClassLoader(latestPafJar);
          _pafLoaded = latestPafJar != null;
        }
        catch (MalformedURLException e)
        {
          throw new ClassLoaderServiceException(e);
        }
      }
    }
    return _pafLoaded;
  }

  public URL getLatestPafJar(File modulesDir) throws MalformedURLException
  {
    List modules = ClassLoaderService.getService().getModuleJars(modulesDir,
            IMPL_MODULE_PREFIX);
    return ClassLoaderService.getService().getLatestJar(modules);
  }

  /**
   * Rethrows only RuntimeException and Error. Any other throwable, or null, is logged, and the
   * method returns normally.
   */
  public static void handleThrowable(Throwable t)
  {
    if (t != null)
    {
      // Unchecked throwables are rethrown; anything else is only logged.
      if (t instanceof RuntimeException)
        throw (RuntimeException) t;
      else if (t instanceof Error)
        throw (Error) t;
      else
        _log.error("Unable to determine exception type to throw.", t);
    }
    else
    {
      _log.error("Throwable was null.");
    }

  }
}
