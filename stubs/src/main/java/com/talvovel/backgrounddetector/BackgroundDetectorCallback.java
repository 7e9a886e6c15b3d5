// Stand-in for the maker's missing background detector library (BackgroundDetectorCallback), written from the app's call
// sites for this project; it is not the real library.
package com.talvovel.backgrounddetector;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Reports the application going to the background once no activity has been visible for a delay.
 */
public class BackgroundDetectorCallback
    implements Handler.Callback
{

  final int delayInMilliseconds;

  final BackgroundDetectorHandler.OnVisibilityChangedListener listener;

  public BackgroundDetectorCallback(int delayInMilliseconds, BackgroundDetectorHandler.OnVisibilityChangedListener listener)
  {
    this.delayInMilliseconds = delayInMilliseconds;
    this.listener = listener;
  }

  public boolean handleMessage(Message message)
  {
    if (message.what != BackgroundDetectorHandler.BACKGROUND_MESSAGE)
    {
      return false;
    }
    listener.onAppGoesToBackground((Context) message.obj);
    return true;
  }

}
