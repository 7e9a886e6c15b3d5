package com.jaldario.hangman;

import android.app.Activity;

/**
 * The screen about the application, opened from the home screen without extras. Its screen comes later.
 */
public final class AboutActivity
    extends Activity
{

}
