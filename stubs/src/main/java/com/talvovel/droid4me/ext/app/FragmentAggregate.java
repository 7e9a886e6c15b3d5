// Stand-in for the droid4me FragmentAggregate of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.ext.app;

import android.app.Activity;

import com.talvovel.droid4me.app.SmartApplication;

/**
 * The helper object of a fragment. The application has no fragment, so none is ever created.
 *
 * @param <SmartApplicationClass> the type of the application
 * @param <ActivityClass> the type of the activity of the fragment
 */
public abstract class FragmentAggregate<SmartApplicationClass extends SmartApplication, ActivityClass extends Activity>
{

}
