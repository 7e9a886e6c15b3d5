// Stand-in for the droid4me Logger of the maker's missing library, written from the app's call sites for this project;
// it is not the real library.
package com.talvovel.droid4me.log;

/**
 * A logger whose levels follow the global level of {@link LoggerFactory}.
 */
public interface Logger
{

  boolean isDebugEnabled();

  void debug(String message);

  boolean isInfoEnabled();

  void info(String message);

  boolean isWarnEnabled();

  void warn(String message);

  void warn(String message, Throwable throwable);

  boolean isErrorEnabled();

  void error(String message);

  void error(String message, Throwable throwable);

}
