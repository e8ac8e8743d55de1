package com.bea.plateng.common.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the maker's common library class of this name, which no registry serves. Hands
 * each message to java.util.logging: debug as FINE, warn as WARNING, error as SEVERE.
 */
public class Log
{
  private final Logger _logger;

  Log(Logger logger)
  {
    _logger = logger;
  }

  public void debug(Object message)
  {
    log(Level.FINE, message, message instanceof Throwable ? (Throwable) message : null);
  }

  public void debug(Object message, Throwable t)
  {
    log(Level.FINE, message, t);
  }

  public void warn(Object message, Throwable t)
  {
    log(Level.WARNING, message, t);
  }

  public void error(Object message)
  {
    log(Level.SEVERE, message, null);
  }

  public void error(Object message, Throwable t)
  {
    log(Level.SEVERE, message, t);
  }

  private void log(Level level, Object message, Throwable t)
  {
    _logger.logp(level, _logger.getName(), null, String.valueOf(message), t);
  }
}
