// Stand-in for the droid4me OnSizeChangedListener of the maker's missing library, written from the app's call sites for
// this project; it is not the real library.
package com.talvovel.droid4me.widget;

import android.view.View;

/**
 * Told when the size of a view changes.
 *
 * @param <ViewClass> the type of the view
 */
public interface OnSizeChangedListener<ViewClass extends View>
{

  void onSizeChanged(ViewClass view, int width, int height, int oldWidth, int oldHeight);

}
