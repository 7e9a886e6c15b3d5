// Stand-in for the droid4me ActivityAggregate of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.ext.app;

import android.app.Activity;

import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.Smartable;

/**
 * The helper object attached to each screen by the {@link ActivityInterceptor}.
 *
 * @param <SmartApplicationClass> the type of the application
 */
public abstract class ActivityAggregate<SmartApplicationClass extends SmartApplication>
{

  protected final Activity activity;

  protected final Smartable<?> smartable;

  protected final ActivityAnnotations.ActivityAnnotation activityAnnotation;

  public ActivityAggregate(Activity activity, Smartable<?> smartable, ActivityAnnotations.ActivityAnnotation activityAnnotation)
  {
    this.activity = activity;
    this.smartable = smartable;
    this.activityAnnotation = activityAnnotation;
  }

  @SuppressWarnings("unchecked")
  public SmartApplicationClass getApplication()
  {
    return (SmartApplicationClass) activity.getApplication();
  }

  protected abstract Object getActionBar(Activity activity);

}
