/*
 * Shows the application's version under a title in the bold typeface. onRetrieveDisplayObjects
 * sets the layout that onFulfillDisplayObjects then needs for its findViewById calls, where the
 * installed package's version name is formatted into the version text in the light typeface.
 */
package com.jaldario.hangman;

import android.content.pm.PackageManager;
import android.widget.TextView;

import com.jaldario.hangman.app.HangmanActivityAggregate;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

/**
 * The screen about the application, opened from the home screen without extras: the application's full name and its
 * version.
 */
public final class AboutActivity
    extends SmartAppCompatActivity<HangmanActivityAggregate>
{

  @Override
  public void onRetrieveDisplayObjects()
  {
    setContentView(R.layout.about);
    ((TextView) findViewById(R.id.titleBoard)).setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.BoldTypeface));
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    final TextView version = (TextView) findViewById(R.id.version);
    getAggregate().setTypeface(version, BaseHangmanApplication.Typefaces.LightTypeface);
    try
    {
      version.setText(getString(R.string.About_version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
    }
    catch (PackageManager.NameNotFoundException exception)
    {
      // The app's own package is installed while it runs, so this is not expected; the checked
      // exception is rethrown unchecked because the override declares none.
      throw new IllegalStateException(exception);
    }
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

}
