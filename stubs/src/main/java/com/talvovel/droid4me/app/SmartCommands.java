// Stand-in for the droid4me SmartCommands of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs commands off the UI thread, one after the other, and hands their failures to the exception handler.
 */
public final class SmartCommands
{

  /**
   * An exception which carries a message for the user.
   */
  public static class GuardedException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    public final String displayMessage;

    public GuardedException(String displayMessage, Throwable cause)
    {
      super(displayMessage, cause);
      this.displayMessage = displayMessage;
    }

  }

  /**
   * A command whose failures go to the exception handler, with its context.
   *
   * @param <ContextClass> the type of the context
   */
  public static abstract class GuardedCommand<ContextClass extends Context>
      implements Runnable
  {

    private final ContextClass context;

    public GuardedCommand(ContextClass context)
    {
      this.context = context;
    }

    protected final ContextClass getContext()
    {
      return context;
    }

    protected abstract void runGuarded()
        throws Exception;

    /**
     * Called when {@link #runGuarded()} fails.
     *
     * @return the throwable to hand to the exception handler, or {@code null} to drop it
     */
    public Throwable onThrowable(Throwable throwable)
    {
      return throwable;
    }

    public final void run()
    {
      try
      {
        runGuarded();
      }
      catch (Throwable throwable)
      {
        final Throwable toHandle = onThrowable(throwable);
        if (toHandle != null)
        {
          ActivityController.getInstance().handleException(context, null, toHandle);
        }
      }
    }

  }

  /**
   * A dialog button listener whose failures go to the exception handler, with its activity.
   */
  public static abstract class GuardedDialogInterfaceClickListener
      implements DialogInterface.OnClickListener
  {

    private final Activity activity;

    public GuardedDialogInterfaceClickListener(Activity activity)
    {
      this.activity = activity;
    }

    protected abstract void runGuarded(DialogInterface dialog, int which)
        throws Exception;

    public final void onClick(DialogInterface dialog, int which)
    {
      try
      {
        runGuarded(dialog, which);
      }
      catch (Throwable throwable)
      {
        ActivityController.getInstance().handleException(activity, null, throwable);
      }
    }

  }

  /**
   * A single thread, so that the commands run in the order they were given.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory()
  {
    public Thread newThread(Runnable runnable)
    {
      final Thread thread = new Thread(runnable, "droid4me-commands");
      thread.setDaemon(true);
      return thread;
    }
  });

  public static void execute(Runnable command)
  {
    executor.execute(command);
  }

  private SmartCommands()
  {
  }

}
