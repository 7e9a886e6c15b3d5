/*
 * Builds the per-activity aggregates and drives the sound player for each activity's life cycle.
 * Only events whose androidObject is null are handled. Each of these first goes to the base
 * interceptor, then to the sound player on start, stop and destroy. On create, the volume keys are
 * set to the music stream.
 */
package com.jaldario.hangman.app;

import android.app.Activity;
import android.media.AudioManager;

import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAggregate;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.ActivityInterceptor;
import com.talvovel.droid4me.ext.app.FragmentAggregate;

public final class HangmanInterceptor extends ActivityInterceptor {

    @Override
    public void onLifeCycleEvent(Activity activity, Object androidObject, ActivityController.Interceptor.InterceptorEvent event) {
        if (androidObject == null) {
            super.onLifeCycleEvent(activity, androidObject, event);
            // Every activity seen here must implement Smartable, and its aggregate must be a
            // HangmanActivityAggregate, or the casts below throw.
            final Smartable<?> activityAsSmartable = ((Smartable<?>) activity);
            if (event == ActivityController.Interceptor.InterceptorEvent.onStart) {
                ((HangmanActivityAggregate) activityAsSmartable.getAggregate()).getSoundPlayer().onStart(activity);
            } else if (event == ActivityController.Interceptor.InterceptorEvent.onStop) {
                ((HangmanActivityAggregate) activityAsSmartable.getAggregate()).getSoundPlayer().onStop(activity);
            } else if (event == ActivityController.Interceptor.InterceptorEvent.onDestroy) {
                ((HangmanActivityAggregate) activityAsSmartable.getAggregate()).getSoundPlayer().onDestroy(activity);
            }
            if (event == ActivityController.Interceptor.InterceptorEvent.onCreate && androidObject == null) {
                // Ensures the volume control button adjust the game sound
                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
        }
    }

    @Override
    protected ActivityAggregate<? extends SmartApplication> instantiateActivityAggregate(Activity activity, Smartable<?> androidObject, ActivityAnnotations.ActivityAnnotation annotation) {
        // This factory is what makes the HangmanActivityAggregate casts elsewhere succeed.
        return new HangmanActivityAggregate(activity, androidObject, annotation);
    }

    @Override
    protected FragmentAggregate<? extends SmartApplication, ? extends Activity> instantiateFragmentAggregate(Smartable<?> androidObject, ActivityAnnotations.FragmentAnnotation annotation) {
        // Fragments get no aggregate from this interceptor.
        return null;
    }

}
