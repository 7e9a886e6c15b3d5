// Stand-in for the droid4me ActivityInterceptor of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.ext.app;

import android.app.Activity;

import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.Smartable;

/**
 * An interceptor which attaches its aggregate to each screen when it is created.
 */
public abstract class ActivityInterceptor
    implements ActivityController.Interceptor
{

  @SuppressWarnings("unchecked")
  public void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event)
  {
    if (event == InterceptorEvent.onCreate && component == null && activity instanceof Smartable)
    {
      final Smartable<Object> smartable = (Smartable<Object>) activity;
      if (smartable.getAggregate() == null)
      {
        smartable.setAggregate(instantiateActivityAggregate(activity, smartable,
            activity.getClass().getAnnotation(ActivityAnnotations.ActivityAnnotation.class)));
      }
    }
  }

  protected abstract ActivityAggregate<? extends SmartApplication> instantiateActivityAggregate(Activity activity,
      Smartable<?> smartable, ActivityAnnotations.ActivityAnnotation annotation);

  protected abstract FragmentAggregate<? extends SmartApplication, ? extends Activity> instantiateFragmentAggregate(
      Smartable<?> smartable, ActivityAnnotations.FragmentAnnotation annotation);

}
