package com.bea.cie.paf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Writes the jars that the tests need.
 */
public class TestJars
{
  /**
   * Writes a jar whose entries are given as name, then content, in turn; a content is a String or
   * a byte[]. A null manifest writes none.
   */
  public static File write(File file, Manifest manifest, Object[] entries) throws IOException
  {
    file.getParentFile().mkdirs();
    FileOutputStream fos = new FileOutputStream(file);
    JarOutputStream out = manifest == null ? new JarOutputStream(fos) : new JarOutputStream(fos, manifest);
    try
    {
      for (int x = 0; x < entries.length; x += 2)
      {
        out.putNextEntry(new JarEntry((String) entries[x]));
        Object content = entries[x + 1];
        out.write(content instanceof String ? ((String) content).getBytes("UTF-8") : (byte[]) content);
      }
    }
    finally
    {
      out.close();
    }
    return file;
  }
}
