package com.bea.plateng.common.util.logging;

import java.util.logging.Logger;

/**
 * Stand-in for the maker's common library class of this name, which no registry serves. Logs go
 * to java.util.logging, under the class's name.
 */
public class LogFactory
{
  public static Log getLog(Class clazz)
  {
    return new Log(Logger.getLogger(clazz.getName()));
  }
}
