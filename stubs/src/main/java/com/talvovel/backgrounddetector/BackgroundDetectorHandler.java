// Stand-in for the maker's missing background detector library (BackgroundDetectorHandler), written from the app's call
// sites for this project; it is not the real library.
package com.talvovel.backgrounddetector;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Counts the visible activities it is told about: the application goes to the foreground when the count leaves zero, and
 * to the background when it stays at zero for the delay of its {@link BackgroundDetectorCallback}. Used on the UI thread.
 */
public class BackgroundDetectorHandler
    extends Handler
{

  /**
   * Told when the application becomes visible or invisible.
   */
  public interface OnVisibilityChangedListener
  {

    void onAppGoesToForeground(Context context);

    void onAppGoesToBackground(Context context);

  }

  static final int BACKGROUND_MESSAGE = 1;

  private final BackgroundDetectorCallback callback;

  private int visibleActivitiesCount;

  public BackgroundDetectorHandler(BackgroundDetectorCallback callback)
  {
    super(Looper.getMainLooper(), callback);
    this.callback = callback;
  }

  public void onActivityResumed(Activity activity)
  {
    if (hasMessages(BACKGROUND_MESSAGE) == true)
    {
      // Back before the delay is over: the application never went to the background
      removeMessages(BACKGROUND_MESSAGE);
    }
    else if (visibleActivitiesCount == 0)
    {
      callback.listener.onAppGoesToForeground(activity);
    }
    visibleActivitiesCount++;
  }

  public void onActivityPaused(Activity activity)
  {
    visibleActivitiesCount--;
    if (visibleActivitiesCount == 0)
    {
      sendMessageDelayed(obtainMessage(BACKGROUND_MESSAGE, activity), callback.delayInMilliseconds);
    }
  }

}
