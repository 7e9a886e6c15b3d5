// Stand-in for the droid4me SimpleAnimatorListener of the maker's missing library, written from the app's call sites for
// this project; it is not the real library.
package com.talvovel.droid4me.animation;

import android.animation.AnimatorListenerAdapter;

/**
 * An {@link android.animation.Animator.AnimatorListener} which does nothing, so that subclasses only override what they
 * need.
 */
public class SimpleAnimatorListener
    extends AnimatorListenerAdapter
{

}
