// Stand-in for the droid4me SmartApplication of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * The application: when created, it sets the log level, then registers its exception handler, redirector and interceptor
 * in the {@link ActivityController}, then runs {@link #onCreateCustom()}.
 */
public abstract class SmartApplication
    extends Application
{

  /**
   * The texts of the exception handlers.
   */
  public static final class I18N
  {

    public final CharSequence dialogTitle;

    public final CharSequence businessObjectAvailabilityProblemHint;

    public final CharSequence serviceProblemHint;

    public final CharSequence connectivityProblemHint;

    public final CharSequence connectivityProblemRetryHint;

    public final CharSequence otherProblemHint;

    public final String applicationName;

    public final CharSequence reportButtonLabel;

    public final String retrievingReportProgressMessage;

    public I18N(CharSequence dialogTitle, CharSequence businessObjectAvailabilityProblemHint, CharSequence serviceProblemHint,
        CharSequence connectivityProblemHint, CharSequence connectivityProblemRetryHint, CharSequence otherProblemHint,
        String applicationName, CharSequence reportButtonLabel, String retrievingReportProgressMessage)
    {
      this.dialogTitle = dialogTitle;
      this.businessObjectAvailabilityProblemHint = businessObjectAvailabilityProblemHint;
      this.serviceProblemHint = serviceProblemHint;
      this.connectivityProblemHint = connectivityProblemHint;
      this.connectivityProblemRetryHint = connectivityProblemRetryHint;
      this.otherProblemHint = otherProblemHint;
      this.applicationName = applicationName;
      this.reportButtonLabel = reportButtonLabel;
      this.retrievingReportProgressMessage = retrievingReportProgressMessage;
    }

  }

  protected static final Logger log = LoggerFactory.getInstance(SmartApplication.class);

  private static volatile boolean onCreatedDone;

  /**
   * @return {@code true} once {@link #onCreate()} is over
   */
  public static boolean isOnCreatedDone()
  {
    return onCreatedDone;
  }

  protected abstract I18N getI18N();

  protected abstract ActivityController.ExceptionHandler getExceptionHandler();

  protected abstract ActivityController.Redirector getActivityRedirector();

  protected abstract ActivityController.Interceptor getInterceptor();

  /**
   * @return the {@link Log} priority below which nothing is logged
   */
  protected int getLogLevel()
  {
    return Log.INFO;
  }

  /**
   * Called before the handlers are registered. Nothing to set up by default.
   */
  protected void onSetupExceptionHandlers()
  {
  }

  /**
   * Called at the end of {@link #onCreate()}, once the handlers are registered.
   */
  public void onCreateCustom()
  {
  }

  protected void logDeviceInformation()
  {
    if (log.isInfoEnabled())
    {
      log.info("The application '" + getPackageName() + "' runs on the device '" + Build.MANUFACTURER + " " + Build.MODEL + "' with Android "
          + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
    }
  }

  public SharedPreferences getPreferences()
  {
    return PreferenceManager.getDefaultSharedPreferences(this);
  }

  @Override
  public final void onCreate()
  {
    super.onCreate();
    LoggerFactory.logLevel = getLogLevel();
    onSetupExceptionHandlers();
    final ActivityController.ExceptionHandler exceptionHandler = getExceptionHandler();
    final ActivityController.Redirector redirector = getActivityRedirector();
    ActivityController.getInstance().register(exceptionHandler, redirector, getInterceptor());
    onCreateCustom();
    onCreatedDone = true;
  }

}
