// Stand-in for the droid4me LoggerFactory of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.log;

import android.util.Log;

/**
 * Creates the loggers and holds the global log level, an {@link Log} priority, which the loggers read on every call.
 */
public final class LoggerFactory
{

  /**
   * Messages below this priority are not logged. Set by the application when it is created.
   */
  public static volatile int logLevel = Log.INFO;

  public static Logger getInstance(Class<?> theClass)
  {
    return new AndroidLogger(theClass);
  }

  private LoggerFactory()
  {
  }

}
