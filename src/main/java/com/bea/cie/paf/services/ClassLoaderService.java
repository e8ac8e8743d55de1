package com.bea.cie.paf.services;

import com.bea.plateng.common.Version;
import com.bea.plateng.common.util.IOUtil;
import com.bea.plateng.common.util.logging.Log;
import com.bea.plateng.common.util.logging.LogFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Cache classloaders to avoid creating a new one every time.  Our classloader is a child-first classloader, so
 * classes from jars added to it (for example a newer PAF jar) take precedence over classes of the same name
 * on the parent classloader.  Classes that cannot be found in the added jars are delegated to the parent.
 */
public class ClassLoaderService
{

  static final String FEATURES_DIR = "features";

  private final Log _log;

  /**
   * One loader is shared by every caller. Added URLs pile up and are only dropped by
   * clearCachedClassLoader.
   */
  private ChildFirstURLClassLoader _cachedClassLoader;
  private static ClassLoaderService _service;
  private List _extractedFiles;

  /**
   * Created lazily under the class lock. The other methods take no lock.
   */
  public synchronized static ClassLoaderService getService()
  {
    if (_service == null)
      _service = new ClassLoaderService();
    return _service;
  }

  private ClassLoaderService()
  {
    _log = LogFactory.getLog(ClassLoaderService.class);
    // Holds the files this instance extracted, so they are reused instead of overwritten and are
    // deleted in finalize.
    _extractedFiles = new ArrayList();
  }

  public ClassLoader getClassLoader()
  {
    return getClassLoader((URL[]) null);
  }

  public ClassLoader getClassLoader(URL url)
  {
    return getClassLoader(new URL[]{url});
  }

  public ClassLoader getClassLoader(URL[] urls)
  {
    if (_cachedClassLoader == null)
    {
      // Starts with no URLs. Its parent is the loader of this class, which is where misses are
      // delegated.
      _cachedClassLoader = new ChildFirstURLClassLoader(new URL[0],
              ClassLoaderService.class.getClassLoader());
    }
    if (urls != null)
    {
      // Adds to the existing loader. Classes it has already defined stay as they were.
      _cachedClassLoader.addURLs(urls);
    }
    return _cachedClassLoader;
  }

  public void clearCachedClassLoader()
  {
    // The next getClassLoader call builds a new, empty loader, so earlier URLs are not carried
    // over.
    _cachedClassLoader = null;
  }

  /**
   * Using the classloader returned by getClassLoader(), attempts to load the
   * specified class. If it can be loaded, we assume the jar is in the path.
   */
  public boolean isClassLoaded(String className)
  {
    return isClassLoaded(className, getClassLoader());
  }

  /**
   * Using the specified classloader, attempts to load the
   * specified class. If it can be loaded, we assume the jar is in the path.
   */
  public boolean isClassLoaded(String className, ClassLoader classloader)
  {
    if (className == null || classloader == null)
      return false;
    try
    {
      // This may define the class in the child-first loader as a side effect. Only
      // ClassNotFoundException is caught; linkage errors propagate.
      classloader.loadClass(className);
      return true;
    }
    catch (ClassNotFoundException e)
    {
      return false;
    }
  }

  /**
   * Given a list of URLs to search, this method will return the one with the
   * most recent version.
   *
   * @param modules this list of module jars to sort through
   * @return the jar url with the most recent version on its filename
   */
  public URL getLatestJar(List modules)
  {
    // Every element must be a URL, because of the cast below. Returns null for a null or empty
    // list, or when no name yields a parsable version.
    URL latestJar = null;
    if (modules != null && modules.size() > 0)
    {
      Version latestVersion = null;
      for (int x = 0; x < modules.size(); x++)
      {
        URL url = (URL) modules.get(x);
        // For a jar: URL the file part ends in "!/entry", so the version comes from the nested
        // entry name.
        String version = getModuleVersion(url.getFile());
        if(version != null && version.trim().length() > 0)
        {
          // Attempt to parse the version from the jar name
          try
          {
            Version v = new Version(version);
            // A version that isLater does not rank above the current pick leaves the earlier entry
            // in place.
            if (latestJar == null || v.isLater(latestVersion))
            {
              latestJar = url;
              latestVersion = v;
            }
          }
          catch (Exception e)
          {
            _log.debug("Unable to parse version from jar " + url);
          }
        }
      }
    }
    return latestJar;
  }

  /**
   * De-parse a module name so only the version is returned.  Note,
   * this presupposes that the jar naming schema follows the convention of jarName_version.jar
   *
   * @param modulePath module path from which to attempt to get the version string
   * @return the parsed version or null if the version cannot be parsed based on the file name
   */
  public String getModuleVersion(String modulePath)
  {
    if(modulePath != null && modulePath.length() > 0)
    {
      // For "/m/com.bea.cie.paf-impl_1.2.0.jar" this yields "1.2.0". Only a '_' in the file name
      // counts, so "/my_dir/a.jar" yields null.
      int versionStart = modulePath.lastIndexOf('_') + 1;
      int versionEnd = modulePath.lastIndexOf('.');
      int nameStart = Math.max(modulePath.lastIndexOf('/'), modulePath.lastIndexOf(File.separatorChar)) + 1;
      // Returns null when the file name has no '_', or when the last '.' does not come after it.
      if (versionStart > nameStart && versionEnd > versionStart)
        return modulePath.substring(versionStart, versionEnd);
    }
    return null;
  }

  /**
   * Given a directory and a prefix, this returns the jar names
   * (in URL objects) that follow the specified prefix and end in the
   * jar <code>.jar</code> extension.
   * <p>
   * This method will attempt to locate the jars in these spots:
   * <li>in the directory of the jar that contains this class, unless that is the user directory
   * <li>in the user directory - this is generally the bin folder
   * <li>among the entries nested in the jar that contains this class
   * <li>in <code>modulesDir</code>
   *
   * @param modulesDir a directory to list jars from
   * @param pafPrefix  the specified jar prefix
   * @return a list of URL objects that point to any of those jars that follow with the prefix <code>pafPrefix</code>
   */
  public List getModuleJars(File modulesDir, final String pafPrefix)
          throws MalformedURLException
  {
    return getModuleJars(modulesDir, pafPrefix, null);
  }

  /**
   * Given a directory, a prefix, and a version, this returns the jar names
   * (in URL objects) that follow the specified prefix and end in the
   * jar <code>.jar</code> extension and start with the specified version.
   * <p>
   * This method will attempt to locate the jars in these spots:
   * <li>in the directory of the jar that contains this class, unless that is the user directory
   * <li>in the user directory - this is generally the bin folder
   * <li>among the entries nested in the jar that contains this class
   * <li>in <code>modulesDir</code>
   *
   * @param modulesDir a directory to list jars from
   * @param pafPrefix  the specified jar prefix
   * @param version    the specified version this prefix must start with
   * @return a list of URL objects that point to any of those jars that follow with the prefix <code>pafPrefix</code>
   * and version <code>version</code>
   */
  public List getModuleJars(File modulesDir, final String pafPrefix, final String version)
          throws MalformedURLException
  {
    return getJars(modulesDir, pafPrefix, version, null);
  }

  /**
   * Searches in this order: this jar's directory, the user directory, entries nested in this jar,
   * then modulesDir. A non-null suffix names a subdirectory, such as "features", in each place.
   * Never returns null.
   */
  public List getJars(File modulesDir, final String prefix, final String version, final String suffix)
          throws MalformedURLException
  {
    List modules = new ArrayList();

    FileFilter fileFilter = new FileFilter() {
      public boolean accept(File pathname) {
        String name = pathname.getName();
        if(version != null)
          return name.startsWith(prefix + version) && name.endsWith(".jar");
        return name.startsWith(prefix) && name.endsWith(".jar");
      }
    };

    // Lets start with the users directory.
    File userDir = new File(System.getProperty("user.dir"));

    // Attempt to load the jar based on ECS's home directory. We will determine ECS's home directory
    // based on where the jar containing this class resides.
    File myself = determineMyself(ClassLoaderService.class.getClassLoader());

    // Skipped when the parent is the user directory, which is listed next anyway. Also skipped
    // when the class was found in a directory rather than a jar.
    if(myself != null && !myself.isDirectory() && myself.exists() && !userDir.equals(myself.getParentFile()))
    {
      File parentDir = myself.getParentFile();
      File[] potentialJars;
      if(suffix != null)
        potentialJars = new File(parentDir, suffix).listFiles(fileFilter);
      else
        potentialJars = parentDir.listFiles(fileFilter);

      // listFiles returns null for a missing suffix subdirectory, which is treated as no matches.
      if (potentialJars != null && potentialJars.length > 0)
      {
        for (int x = 0; x < potentialJars.length; x++)
        {
          URL newModule = potentialJars[x].toURI().toURL();

          if(!modules.contains(newModule))
            modules.add(newModule);
        }
      }
    }

    if (userDir.isDirectory())
    {
      // List files in the directory that match the specified prefix
      File[] potentialJars;
      if(suffix != null)
        potentialJars = new File(userDir, suffix).listFiles(fileFilter);
      else
        potentialJars = userDir.listFiles(fileFilter);

      if (potentialJars != null && potentialJars.length > 0)
      {
        for (int x = 0; x < potentialJars.length; x++)
        {
          URL newModule = potentialJars[x].toURI().toURL();

          if(!modules.contains(newModule))
            modules.add(newModule);
        }
      }
    }      

    // Look for matching jars nested inside the jar that contains this class
    if (myself != null && myself.isFile() && myself.getName().endsWith(".jar"))
    {
      JarFile jarFile = null;
      try
      {
        jarFile = new JarFile(myself);
        Enumeration entries = jarFile.entries();

        // With suffix "features", prefix "p_" and version "1", entries starting with
        // "features/p_1" match, when they end in ".jar". Unlike files in a directory, entries are
        // not de-duplicated.
        String pfx = prefix;
        if(version != null && version.length() > 0)
          pfx = pfx + version;
        if(suffix != null && suffix.length() > 0)
          pfx = suffix + "/" + pfx;

        while (entries.hasMoreElements())
        {
          JarEntry entry = (JarEntry) entries.nextElement();
          if (entry.getName().startsWith(pfx) && entry.getName().endsWith(".jar"))
          {
            // Produces, for example, "jar:file:/x/me.jar!/features/p_1.jar". addURL later extracts
            // it to a real file.
            URL nestedModule = new URL("jar:" + myself.toURI().toURL() + "!/" + entry);
            modules.add(nestedModule);
          }
        }
      }
      catch (IOException e)
      {
        // An unreadable jar only skips the nested search. modulesDir is still searched.
        _log.debug("Error accessing myself " + myself, e);
      }
      finally
      {
        if (jarFile != null)
        {
          try
          {
            jarFile.close();
          }
          catch (IOException e)
          {
            // ignore
          }
        }
      }
    }

    // Attempt to load the jar from the specified modulesDir
    if (modulesDir != null && modulesDir.isDirectory())
    {
      // List files in the directory that match the specified prefix
      File[] potentialJars;
      // modulesDir matches come last in the list, and list order only matters to getLatestJar when
      // versions tie.
      if(suffix != null)
        potentialJars = new File(modulesDir, suffix).listFiles(fileFilter);
      else
        potentialJars = modulesDir.listFiles(fileFilter);

      if (potentialJars != null && potentialJars.length > 0)
      {
        for (int x = 0; x < potentialJars.length; x++)
        {
          URL newModule = potentialJars[x].toURI().toURL();
          if(!modules.contains(newModule))
            modules.add(newModule);
        }
      }
    }

    return modules;
  }

  public List getFeatureJars(File modulesDir, final String pafPrefix)
          throws MalformedURLException
  {
    return getFeatureJars(modulesDir, pafPrefix, null);
  }

  public List getFeatureJars(File modulesDir, final String pafPrefix, final String version)
          throws MalformedURLException
  {
    return getJars(modulesDir, pafPrefix, version, FEATURES_DIR);
  }

  /**
   * Determines where this current jar exists.  We are doing this by locating this class.
   */
  private File determineMyself(ClassLoader classloader)
  {
    return locateClass(ClassLoaderService.class, classloader);
  }

  public File locateClass(Class clazz)
  {
    return locateClass(clazz, ClassLoaderService.class.getClassLoader());
  }

  public File locateClass(Class clazz, ClassLoader classloader)
  {
    if(clazz == null)
      return null;
    return locateClass(clazz.getName(), classloader);
  }

  public File locateClass(String className)
  {
    return locateClass(className, ClassLoaderService.class.getClassLoader());
  }

  /**
   * Accepts a dotted class name or a resource path ending in ".class". Returns null when the
   * resource is missing or its protocol is neither file nor jar.
   */
  public File locateClass(String className, ClassLoader classloader)
  {
    if(className == null || classloader == null)
      return null;
    try
    {
      String resourceName = className.endsWith(".class") ? className :
              className.replace('.', '/') + ".class";
      URL classResource = classloader.getResource(resourceName);

      if(classResource == null)
      {
        _log.debug("Unable to locate class " + className);
        return null;
      }

      String fileComponent = classResource.getFile();
      if (classResource.getProtocol().equals("file"))
      {
        int classFileIndex = fileComponent.lastIndexOf(resourceName);
        if( classFileIndex != -1)
        {
          fileComponent = fileComponent.substring(0, classFileIndex);
        }
        // Percent-escapes in the URL path, such as "%20", are decoded before building the File; a
        // '+' stays a '+'.
        return new File(URLDecoder.decode(fileComponent.replaceAll("\\+", "%2B"), "UTF-8"));
      }
      else if (classResource.getProtocol().equals("jar"))
      {
        // "file:/x/a.jar!/com/X.class" is cut at the last '!' to "file:/x/a.jar", which becomes
        // File "/x/a.jar".
        int classSeparatorIndex = fileComponent.lastIndexOf("!");
        if(classSeparatorIndex != -1)
          fileComponent = fileComponent.substring(0, classSeparatorIndex);
        URL u = new URL(URLDecoder.decode(fileComponent.replaceAll("\\+", "%2B"), "UTF-8"));
        return new File(u.getFile());
      }
    }
    catch (UnsupportedEncodingException e)
    {
      _log.debug(e);
    }
    catch (MalformedURLException e)
    {
      _log.debug(e);
    }
    return null;
  }

  /**
   * Copies the entry of "jar:file:/x/me.jar!/p.jar" to the extraction directory and returns its
   * file URL. Other URLs, and jar: URLs without "!/", are returned unchanged. Returns null when
   * extraction fails.
   */
  private URL extractNestedJar(URL jarUrl)
  {
    String url = jarUrl.toString();
    String nestedJar = null;
    if(url.startsWith("jar:"))
    {
      url = url.substring(4);
      int index = url.indexOf("!/");
      if(index > -1)
      {
        nestedJar = url.substring(index + 2);
        url = url.substring(0, index);

        // Attempt to load the jar
        File f = null;
        try
        {
          // Going through a URI decodes escapes. On a syntax error the raw path is used, without
          // its "file:" scheme.
          f = new File(new URI(url));
        }
        catch (URISyntaxException e)
        {
          _log.warn("Error creating URI.", e);
          if(url.startsWith("file:"))
            url = url.substring(5);
          f = new File(url);
        }

        JarFile jarFile = null;
        InputStream is = null;
        FileOutputStream fos = null;
        URL newUrl = null;
        try
        {
          jarFile = new JarFile(f);
          JarEntry entry = jarFile.getJarEntry(nestedJar);

          // The system property, when set and non-empty, takes precedence over java.io.tmpdir.
          String extractDir = System.getProperty("SelfExtractionTask.temp.directory");
          if(extractDir == null || extractDir.length() < 1)
            extractDir = System.getProperty("java.io.tmpdir");

          File dir = new File(extractDir);

          // An entry name with a directory part puts the copy in that subdirectory of the
          // extraction directory.
          File dest = new File(dir, nestedJar);
          dest.getParentFile().mkdirs();
          // Files left over from elsewhere are replaced; ones extracted by us are reused
          if(dest.exists() && !_extractedFiles.contains(dest))
          {
            dest.delete();
          }

          if(!dest.exists())
          {
            // Extract it
            is = jarFile.getInputStream(entry);
            fos = new FileOutputStream(dest);

            IOUtil.bufferedCopy(is, fos);

            // Deleted at JVM exit. It is also tracked so that finalize can delete it earlier.
            dest.deleteOnExit();

            _extractedFiles.add(dest);
          }

          // When the file was already extracted by this instance, the existing copy is returned
          // without copying it again.
          newUrl = dest.toURI().toURL();
        }
        catch (IOException e)
        {
          _log.error("Error extracting nexted jar!", e);
        }
        finally
        {
          if (jarFile != null)
          {
            try
            {
              jarFile.close();
            }
            catch (IOException e)
            {
              // ignore
            }
          }
          if (is != null)
          {
            try
            {
              is.close();
            }
            catch (IOException e)
            {
              // ignore
            }
          }
          if (fos != null)
          {
            try
            {
              fos.flush();
              fos.close();
            }
            catch (IOException e)
            {
              // ignore
            }
          }
        }
        return newUrl;
      }
    }

    return jarUrl;
  }

  protected void finalize() throws Throwable
  {
    super.finalize();
    _cachedClassLoader = null;
    if(_extractedFiles != null)
    {
      for(int x=0;x < _extractedFiles.size(); x++)
      {

        File f = (File)_extractedFiles.get(x);
        if(f != null && f.exists())
        {
          // A file that cannot be deleted now is left for deletion at JVM exit.
          if(!f.delete())
          {
            f.deleteOnExit();
          }
        }
      }
    }
  }

  private class ChildFirstURLClassLoader extends URLClassLoader
          {
            public ChildFirstURLClassLoader(URL[] urls)
            {
              super(urls);
            }

            public ChildFirstURLClassLoader(URL[] urls, ClassLoader parent)
            {
              super(urls, parent);
            }

            public ChildFirstURLClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory)
            {
              super(urls, parent, factory);
            }

            /**
             * Lookup order is: already loaded, then this loader's URLs, then the parent, then the
             * bootstrap loader when there is no parent.
             */
            protected Class loadClass(String name, boolean resolve)
                    throws ClassNotFoundException
                    {
                      Class cls = findLoadedClass(name);
                      if (cls == null)
                      {
                        // Logging and JNI classes are always left to the parent
                        if ( !(name.startsWith("com.bea.plateng.common.util.logging.")
                                || name.startsWith("com.bea.plateng.common.jni."))
                                )
                        {
                          try
                          {
                            // A miss here is swallowed so that the parent gets a turn.
                            cls = findClass(name);
                          }
                          catch (ClassNotFoundException cnfe)
                          {
                          }
                        }
                        if (cls == null)
                        {
                          if(getParent() != null)
                          {
                            cls = getParent().loadClass(name);
                          }
                          else
                          {
                            // We are at the root classloader - can't go any further
                            ClassLoader cl = new ClassLoader(null){};
                            // A loader with a null parent consults only the bootstrap classes. It
                            // throws ClassNotFoundException if the class is not there either.
                            cls = cl.loadClass(name);
                          }
                        }
                      }
                      if (resolve)
                      {
                        resolveClass(cls);
                      }
                      return cls;
                    }

            public URL getResource(String name)
            {
              // Own URLs are searched first, then the usual parent-first lookup.
              URL url = findResource(name);
              return url != null ? url : super.getResource(name);
            }

            /**
             * Returns this loader's matches followed by the parent's. The same resource can appear
             * twice if both have it.
             */
            public Enumeration getResources(String name) throws IOException
            {
              final Enumeration[] resources = new Enumeration[2];
              resources[0] = findResources(name);
              if(getParent() != null)
                resources[1] = getParent().getResources(name);
              else
              {
                 // No parent - fall back to a loader that delegates to the system classloader
                 ClassLoader cl = new ClassLoader(){};
                 resources[1] = cl.getResources(name);
              }

              return new Enumeration()
              {
                public boolean hasMoreElements()
                {
                  return resources[0].hasMoreElements() || resources[1].hasMoreElements();
                }

                public Object nextElement()
                {
                  if (resources[0].hasMoreElements())
                    return resources[0].nextElement();
                  else
                    return resources[1].nextElement();
                }
              };
            }

            public void addURL(URL url)
            {
              _log.debug("Adding url to classpath " + url);
              if (url != null)
              {
                // Nested jar URLs cannot be read by URLClassLoader directly, so they are extracted
                // first. A failed extraction drops the URL, and the failure is only logged.
                if ("jar".equals(url.getProtocol()))
                {
                  // See if we have a nested jar. If so, we have to extract it
                  URL newUrl = extractNestedJar(url);
                  if (newUrl != null)
                    super.addURL(newUrl);                    
                }
                else
                  super.addURL(url);
              }
            }

            public void addURLs(URL[] urls)
            {
              if (urls != null)
              {
                for (int x = 0; x < urls.length; x++)
                {
                  if (urls[x] != null)
                    addURL(urls[x]);
                }
              }
            }
          }

}
