// Stand-in for the droid4me SimpleAnimationListener of the maker's missing library, written from the app's call sites for
// this project; it is not the real library.
package com.talvovel.droid4me.animation;

import android.view.animation.Animation;

/**
 * An {@link Animation.AnimationListener} which does nothing, so that subclasses only override what they need.
 */
public class SimpleAnimationListener
    implements Animation.AnimationListener
{

  public void onAnimationStart(Animation animation)
  {
  }

  public void onAnimationEnd(Animation animation)
  {
  }

  public void onAnimationRepeat(Animation animation)
  {
  }

}
