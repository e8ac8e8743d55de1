package com.bea.plateng.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the maker's common library class of this name, which no registry serves.
 */
public class IOUtil
{
  private static final int BUFFER_SIZE = 8192;

  /**
   * Copies the whole of <code>in</code> to <code>out</code>. Neither stream is closed.
   */
  public static void bufferedCopy(InputStream in, OutputStream out) throws IOException
  {
    byte[] buffer = new byte[BUFFER_SIZE];
    int read;
    while ((read = in.read(buffer)) != -1)
      out.write(buffer, 0, read);
  }
}
