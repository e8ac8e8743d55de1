package com.bea.cie.paf.internal.attach;

import com.bea.cie.paf.attach.PatchManager;
import com.bea.plateng.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Installs and removes patches. A patch is a jar whose file entries are paths relative to the
 * product's root folder; META-INF/ entries are not installed. Installing a patch keeps each file it
 * replaces in the patch's backup folder inside the root folder, whose presence marks the patch as
 * installed; uninstalling puts those files back, deletes the ones the patch added, with the
 * folders they leave empty, and then the backup folder.
 */
public class PatchManagerImpl implements PatchManager
{
  private static final String BACKUP_PREFIX = ".backup_";

  private String _lastError;

  public boolean install(String rootDir, String[] patchFiles)
  {
    return install(rootDir, null, patchFiles);
  }

  public boolean install(String rootDir, String subDirs, String[] patchFiles)
  {
    return apply(rootDir, subDirs, patchFiles, true);
  }

  public boolean uninstall(String rootDir, String[] patchFiles)
  {
    return uninstall(rootDir, null, patchFiles);
  }

  public boolean uninstall(String rootDir, String subDirs, String[] patchFiles)
  {
    return apply(rootDir, subDirs, patchFiles, false);
  }

  public String getLastError()
  {
    return _lastError;
  }

  /**
   * Stops at the first patch that cannot be done, with its reason in _lastError.
   */
  private boolean apply(String rootDir, String subDirs, String[] patchFiles, boolean install)
  {
    File root = new File(rootDir == null ? "" : rootDir);
    if (!root.isDirectory())
      return fail("Product root is not a folder: " + rootDir);
    String[] scope = scope(subDirs);
    for (int x = 0; x < patchFiles.length; x++)
    {
      // Patches come off in reverse order, so a file replaced by two of them gets its original back.
      File patch = new File(patchFiles[install ? x : patchFiles.length - 1 - x]);
      File backupDir = new File(root, BACKUP_PREFIX + patch.getName());
      if (!patch.isFile())
        return fail("Patch file not found: " + patch);
      if (install == backupDir.exists())
        return fail("Patch " + patch + (install ? " is already installed in " : " is not installed in ") + root);

      JarFile jar;
      try
      {
        jar = new JarFile(patch);
      }
      catch (IOException e)
      {
        return fail("Patch file is not a readable jar: " + patch);
      }
      try
      {
        if (install && !backupDir.mkdirs())
          throw new IOException("Cannot create folder " + backupDir);
        Enumeration entries = jar.entries();
        while (entries.hasMoreElements())
        {
          JarEntry entry = (JarEntry) entries.nextElement();
          String name = entry.getName();
          if (!entry.isDirectory() && !name.startsWith("META-INF/") && inScope(name, scope))
          {
            File target = new File(root, name);
            File kept = new File(backupDir, name);
            if (install)
            {
              if (target.isFile())
                copy(new FileInputStream(target), kept);
              copy(jar.getInputStream(entry), target);
            }
            else if (kept.isFile())
              copy(new FileInputStream(kept), target);
            else
            {
              if (!target.delete() && target.exists())
                throw new IOException("Cannot delete " + target);
              // Folders that only the patch's files filled go with them.
              File dir = target.getParentFile();
              while (!dir.equals(root) && dir.delete())
                dir = dir.getParentFile();
            }
          }
        }
        if (!install)
          delete(backupDir);
      }
      catch (IOException e)
      {
        return fail("Cannot " + (install ? "install " : "uninstall ") + patch + ": " + e.getMessage());
      }
      finally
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
    return true;
  }

  /**
   * Turns the comma-separated subDirs into entry name prefixes such as "lib/"; null for the whole
   * root folder.
   */
  private String[] scope(String subDirs)
  {
    if (subDirs == null || subDirs.trim().length() == 0)
      return null;
    String[] scope = subDirs.split(",");
    for (int x = 0; x < scope.length; x++)
    {
      String dir = scope[x].trim().replace('\\', '/');
      scope[x] = dir.length() == 0 || dir.endsWith("/") ? dir : dir + "/";
    }
    return scope;
  }

  private boolean inScope(String name, String[] scope)
  {
    if (scope == null)
      return true;
    for (int x = 0; x < scope.length; x++)
    {
      if (scope[x].length() > 0 && name.startsWith(scope[x]))
        return true;
    }
    return false;
  }

  private void copy(InputStream in, File dest) throws IOException
  {
    OutputStream out = null;
    try
    {
      dest.getParentFile().mkdirs();
      out = new FileOutputStream(dest);
      IOUtil.bufferedCopy(in, out);
    }
    finally
    {
      in.close();
      if (out != null)
        out.close();
    }
  }

  private void delete(File file) throws IOException
  {
    File[] children = file.listFiles();
    for (int x = 0; children != null && x < children.length; x++)
      delete(children[x]);
    if (!file.delete())
      throw new IOException("Cannot delete " + file);
  }

  private boolean fail(String error)
  {
    _lastError = error;
    return false;
  }
}
