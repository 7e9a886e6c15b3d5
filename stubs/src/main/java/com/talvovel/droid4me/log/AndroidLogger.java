// Stand-in for the droid4me AndroidLogger of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.log;

import android.util.Log;

/**
 * A {@link Logger} which writes to {@link Log} under a tag, when the global level of {@link LoggerFactory} allows it.
 */
public class AndroidLogger
    implements Logger
{

  private final String tag;

  public AndroidLogger(Class<?> theClass)
  {
    this(theClass.getSimpleName());
  }

  public AndroidLogger(String tag)
  {
    this.tag = tag;
  }

  public boolean isDebugEnabled()
  {
    return LoggerFactory.logLevel <= Log.DEBUG;
  }

  public void debug(String message)
  {
    if (isDebugEnabled())
    {
      Log.d(tag, message);
    }
  }

  public boolean isInfoEnabled()
  {
    return LoggerFactory.logLevel <= Log.INFO;
  }

  public void info(String message)
  {
    if (isInfoEnabled())
    {
      Log.i(tag, message);
    }
  }

  public boolean isWarnEnabled()
  {
    return LoggerFactory.logLevel <= Log.WARN;
  }

  public void warn(String message)
  {
    if (isWarnEnabled())
    {
      Log.w(tag, message);
    }
  }

  public void warn(String message, Throwable throwable)
  {
    if (isWarnEnabled())
    {
      Log.w(tag, message, throwable);
    }
  }

  public boolean isErrorEnabled()
  {
    return LoggerFactory.logLevel <= Log.ERROR;
  }

  public void error(String message)
  {
    if (isErrorEnabled())
    {
      Log.e(tag, message);
    }
  }

  public void error(String message, Throwable throwable)
  {
    if (isErrorEnabled())
    {
      Log.e(tag, message, throwable);
    }
  }

}
