/*
 * Counts elapsed time in fixed steps: each run adds the tick delay, reports the total to the
 * listener if one is set, and reposts itself on the handler.
 */
package com.jaldario.hangman.util;

import android.os.Handler;

public final class TimerRunnable implements Runnable{

  public interface Listener
  {

    void onTimerTick(long elapsed);

  }

  private Handler handler;
  private long elapsed = 0;
  private long tickDelay;
  
  public Listener listener;
  
  public TimerRunnable(Handler handler, long tickDelay)
  {
    this.handler = handler;
    this.tickDelay = tickDelay;
  }
  
  @Override
  public void run() {
    elapsed += tickDelay;
    if(listener!=null)    {      
      listener.onTimerTick(elapsed);
    }
    // Rescheduling itself makes the timer repeat every tickDelay milliseconds.
    handler.postDelayed(this,tickDelay);
  }
  

  public long getElapsed() {
    return elapsed;
  }

}
