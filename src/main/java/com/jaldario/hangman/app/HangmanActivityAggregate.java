/*
 * Holds per-activity access to the game's application object, its analytics sender, its sound
 * player and its font resources. Each getter goes through getApplication, which casts the
 * activity's application. That cast needs the manifest's application class to be
 * HangmanApplication, or a ClassCastException is thrown.
 */
package com.jaldario.hangman.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.jaldario.hangman.BaseHangmanApplication;
import com.jaldario.hangman.HangmanApplication;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAggregate;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

public final class HangmanActivityAggregate extends ActivityAggregate<HangmanApplication> {

    public HangmanActivityAggregate(Activity activity, Smartable<?> androidObject, ActivityAnnotations.ActivityAnnotation annotation) {
        super(activity, androidObject, annotation);
    }

    @Override
    public HangmanApplication getApplication() {
        return (HangmanApplication) activity.getApplication();
    }

    public HangmanAnalyticsSender getAnalyticsSender() {
        return getApplication().getAnalyticsSender();
    }

    public BaseHangmanApplication.HangmangSoundPlayer getSoundPlayer() {
        return getApplication().getSoundPlayer();
    }

    public void setTypeface(TextView textView, BaseHangmanApplication.Typefaces typeface) {
        // Loads the font resource named by the enum's font field through ResourcesCompat, using
        // the application context so that no activity is held.
        textView.setTypeface(ResourcesCompat.getFont(getApplication().getApplicationContext(), typeface.font));
    }

    public Typeface getTypeface(BaseHangmanApplication.Typefaces typeface) {
        return ResourcesCompat.getFont(getApplication().getApplicationContext(), typeface.font);
    }

    @Override
    protected Object getActionBar(Activity activity) {
        // Returning null gives the base aggregate no action bar object to work with.
        return null;
    }

}
