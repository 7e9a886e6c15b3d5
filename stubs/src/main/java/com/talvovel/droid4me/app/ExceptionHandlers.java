// Stand-in for the droid4me ExceptionHandlers of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * The exception handlers.
 */
public final class ExceptionHandlers
{

  /**
   * First tries the causes common to all exceptions (connectivity, memory, others), then the fallback of the kind of
   * exception.
   */
  public static abstract class AbstractExceptionHandler
      implements ActivityController.ExceptionHandler
  {

    /**
     * How a connectivity problem is shown to the user.
     */
    public enum ConnectivityUIExperience
    {
      Toast, Dialog
    }

    protected static final Logger log = LoggerFactory.getInstance(AbstractExceptionHandler.class);

    protected final SmartApplication.I18N i18n;

    protected final ActivityController.IssueAnalyzer issueAnalyzer;

    protected AbstractExceptionHandler(SmartApplication.I18N i18n, ActivityController.IssueAnalyzer issueAnalyzer)
    {
      this.i18n = i18n;
      this.issueAnalyzer = issueAnalyzer;
    }

    public void reportIssueIfNecessary(boolean reportIssue, Throwable issue)
    {
      if (reportIssue == true)
      {
        issueAnalyzer.handleIssue(issue);
      }
    }

    public boolean onBusinessObjectAvailableException(Activity activity, Object component,
        LifeCycle.BusinessObjectUnavailableException exception)
    {
      return handleCommonCauses(activity, component, exception, ConnectivityUIExperience.Dialog) == true
          || onBusinessObjectAvailableExceptionFallback(activity, component, exception) == true;
    }

    public boolean onActivityException(Activity activity, Object component, Throwable throwable)
    {
      return handleCommonCauses(activity, component, throwable, ConnectivityUIExperience.Toast) == true
          || onActivityExceptionFallback(activity, component, throwable) == true;
    }

    public boolean onContextException(boolean uiThread, Context context, Throwable throwable)
    {
      return handleMemoryProblemInCause(throwable) == true || onContextExceptionFallback(uiThread, context, throwable) == true;
    }

    public boolean onException(boolean uiThread, Throwable throwable)
    {
      return handleMemoryProblemInCause(throwable) == true || onExceptionFallback(uiThread, throwable) == true;
    }

    protected abstract boolean onBusinessObjectAvailableExceptionFallback(Activity activity, Object component,
        LifeCycle.BusinessObjectUnavailableException exception);

    protected abstract boolean onActivityExceptionFallback(Activity activity, Object component, Throwable throwable);

    protected abstract boolean onContextExceptionFallback(boolean uiThread, Context context, Throwable throwable);

    protected abstract boolean onExceptionFallback(boolean uiThread, Throwable throwable);

    protected boolean handleCommonCauses(Activity activity, Object component, Throwable throwable,
        ConnectivityUIExperience connectivityUIExperience)
    {
      if (ActivityController.IssueAnalyzer.isAConnectivityProblem(throwable) == true
          && handleConnectivityProblemInCause(activity, component, throwable, connectivityUIExperience) == true)
      {
        return true;
      }
      return handleMemoryProblemInCause(throwable) == true || handleOtherCauses(activity, component, throwable) == true;
    }

    /**
     * Tells the user that the network could not be reached.
     */
    protected boolean handleConnectivityProblemInCause(final Activity activity, Object component, Throwable throwable,
        final ConnectivityUIExperience connectivityUIExperience)
    {
      if (log.isWarnEnabled())
      {
        log.warn("A connectivity problem occurred", throwable);
      }
      activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          if (activity.isFinishing() == true)
          {
            return;
          }
          if (connectivityUIExperience == ConnectivityUIExperience.Toast)
          {
            Toast.makeText(activity, i18n.connectivityProblemHint, Toast.LENGTH_LONG).show();
          }
          else
          {
            new AlertDialog.Builder(activity).setTitle(i18n.dialogTitle).setMessage(i18n.connectivityProblemHint)
                .setPositiveButton(android.R.string.ok, null).show();
          }
        }
      });
      return true;
    }

    /**
     * An {@link OutOfMemoryError} in the causes is only logged.
     */
    protected boolean handleMemoryProblemInCause(Throwable throwable)
    {
      if (ActivityController.IssueAnalyzer.searchForCause(throwable, OutOfMemoryError.class) == null)
      {
        return false;
      }
      if (log.isErrorEnabled())
      {
        log.error("The application ran out of memory", throwable);
      }
      return true;
    }

    protected boolean handleOtherCauses(Activity activity, Object component, Throwable throwable)
    {
      return false;
    }

  }

  /**
   * Shows a dialog for the problems of the screens, which closes the screen, and a toast for the others.
   */
  public static class DefaultExceptionHandler
      extends AbstractExceptionHandler
  {

    public DefaultExceptionHandler(SmartApplication.I18N i18n, ActivityController.IssueAnalyzer issueAnalyzer)
    {
      super(i18n, issueAnalyzer);
    }

    @Override
    protected boolean onBusinessObjectAvailableExceptionFallback(Activity activity, Object component,
        LifeCycle.BusinessObjectUnavailableException exception)
    {
      showDialogAndFinish(activity, i18n.businessObjectAvailabilityProblemHint, exception);
      return true;
    }

    @Override
    protected boolean onActivityExceptionFallback(Activity activity, Object component, Throwable throwable)
    {
      showDialogAndFinish(activity, i18n.otherProblemHint, throwable);
      return true;
    }

    @Override
    protected boolean onContextExceptionFallback(boolean uiThread, final Context context, Throwable throwable)
    {
      if (log.isErrorEnabled())
      {
        log.error("An exception occurred", throwable);
      }
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        public void run()
        {
          Toast.makeText(context, i18n.otherProblemHint, Toast.LENGTH_LONG).show();
        }
      });
      return true;
    }

    @Override
    protected boolean onExceptionFallback(boolean uiThread, Throwable throwable)
    {
      if (log.isErrorEnabled())
      {
        log.error("An exception occurred", throwable);
      }
      return true;
    }

    private void showDialogAndFinish(final Activity activity, final CharSequence message, Throwable throwable)
    {
      if (log.isErrorEnabled())
      {
        log.error("A problem occurred on the screen '" + activity.getClass().getSimpleName() + "'", throwable);
      }
      activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          if (activity.isFinishing() == true)
          {
            return;
          }
          new AlertDialog.Builder(activity).setTitle(i18n.dialogTitle).setMessage(message).setCancelable(false)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                  activity.finish();
                }
              }).show();
        }
      });
    }

  }

  private ExceptionHandlers()
  {
  }

}
