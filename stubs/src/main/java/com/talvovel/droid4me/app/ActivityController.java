// Stand-in for the droid4me ActivityController of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Holds the redirector, the interceptor and the exception handler which the application registers when it is created, and
 * applies them for the screens.
 */
public final class ActivityController
{

  /**
   * Told about the life-cycle events of the screens.
   */
  public interface Interceptor
  {

    Logger log = LoggerFactory.getInstance(Interceptor.class);

    enum InterceptorEvent
    {
      onCreate, onStart, onResume, onPause, onStop, onDestroy
    }

    /**
     * @param component {@code null} for the events of the activity itself
     */
    void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event);

  }

  /**
   * Decides whether a screen should give way to another one when it is created.
   */
  public interface Redirector
  {

    /**
     * @return the intent of the activity to start instead, or {@code null} to go on with the current one
     */
    Intent getRedirection(Activity currentActivity);

  }

  /**
   * Handles the exceptions raised by the screens and the commands.
   *
   * @return {@code true} if the exception was handled
   */
  public interface ExceptionHandler
  {

    boolean onBusinessObjectAvailableException(Activity activity, Object component,
        LifeCycle.BusinessObjectUnavailableException exception);

    boolean onActivityException(Activity activity, Object component, Throwable throwable);

    boolean onContextException(boolean uiThread, Context context, Throwable throwable);

    boolean onException(boolean uiThread, Throwable throwable);

  }

  /**
   * On an activity class, its instances are never redirected.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface EscapeToRedirectorAnnotation
  {

  }

  /**
   * Looks into the issues, through the causes of a {@link Throwable}.
   */
  public static abstract class IssueAnalyzer
  {

    /**
     * Logs the issues handed to it.
     */
    public static class DefaultIssueAnalyzer
        extends IssueAnalyzer
    {

      private final Context context;

      public DefaultIssueAnalyzer(Context context)
      {
        this.context = context;
      }

      @Override
      public void handleIssue(Throwable issue)
      {
        if (log.isErrorEnabled())
        {
          log.error("An issue occurred in the application '" + context.getPackageName() + "'", issue);
        }
      }

    }

    /**
     * @return {@code true} if a cause shows that the network could not be reached
     */
    public static boolean isAConnectivityProblem(Throwable throwable)
    {
      return searchForCause(throwable, UnknownHostException.class) != null || searchForCause(throwable, SocketException.class) != null
          || searchForCause(throwable, SocketTimeoutException.class) != null;
    }

    /**
     * @return the first of the throwable and its causes which is an instance of the class, or {@code null}
     */
    public static Throwable searchForCause(Throwable throwable, Class<? extends Throwable> causeClass)
    {
      for (Throwable cause = throwable; cause != null; cause = cause.getCause())
      {
        if (causeClass.isInstance(cause) == true)
        {
          return cause;
        }
      }
      return null;
    }

    public abstract void handleIssue(Throwable issue);

  }

  /**
   * The extra of a redirection intent which holds the intent of the redirected activity.
   */
  public static final String CALLING_INTENT = "com.talvovel.droid4me.callingIntent";

  private static final Logger log = LoggerFactory.getInstance(ActivityController.class);

  private static final ActivityController instance = new ActivityController();

  public static ActivityController getInstance()
  {
    return instance;
  }

  private ExceptionHandler exceptionHandler;

  private Redirector redirector;

  private Interceptor interceptor;

  private ActivityController()
  {
  }

  void register(ExceptionHandler exceptionHandler, Redirector redirector, Interceptor interceptor)
  {
    this.exceptionHandler = exceptionHandler;
    this.redirector = redirector;
    this.interceptor = interceptor;
  }

  /**
   * @return the intent to start instead of the activity, which it carries as {@link #CALLING_INTENT}, or {@code null}
   */
  public Intent needsRedirection(Activity activity)
  {
    if (redirector == null || activity.getClass().isAnnotationPresent(EscapeToRedirectorAnnotation.class) == true)
    {
      return null;
    }
    final Intent intent = redirector.getRedirection(activity);
    return intent == null ? null : intent.putExtra(CALLING_INTENT, activity.getIntent());
  }

  public void onLifeCycleEvent(Activity activity, Object component, Interceptor.InterceptorEvent event)
  {
    if (interceptor != null)
    {
      interceptor.onLifeCycleEvent(activity, component, event);
    }
  }

  /**
   * Hands the throwable to the exception handler, as an activity exception when the context is an activity.
   */
  public void handleException(Context context, Object component, Throwable throwable)
  {
    final boolean uiThread = Looper.myLooper() == Looper.getMainLooper();
    final boolean handled;
    if (exceptionHandler == null)
    {
      handled = false;
    }
    else if (context instanceof Activity && throwable instanceof LifeCycle.BusinessObjectUnavailableException)
    {
      handled = exceptionHandler.onBusinessObjectAvailableException((Activity) context, component,
          (LifeCycle.BusinessObjectUnavailableException) throwable);
    }
    else if (context instanceof Activity)
    {
      handled = exceptionHandler.onActivityException((Activity) context, component, throwable);
    }
    else if (context != null)
    {
      handled = exceptionHandler.onContextException(uiThread, context, throwable);
    }
    else
    {
      handled = exceptionHandler.onException(uiThread, throwable);
    }
    if (handled == false && log.isErrorEnabled())
    {
      log.error("An exception was not handled", throwable);
    }
  }

}
