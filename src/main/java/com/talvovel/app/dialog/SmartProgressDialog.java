package com.talvovel.app.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * Provides an easy way to override an {@link ProgressDialog}'s various aspects.
 * <p>
 * <div class="customize">
 * <ul>
 * <li>Native dialog size.</li>
 * <li>Custom styles for the text displayed in the dialog (see
 * {@link #getTitleTextDimenResourceId()}, {@link #getTitleTypeface()},
 * {@link #getMessageTextDimenResourceId()} and {@link #getMessageTypeface()}).</li>
 * </ul>
 * </div>
 */
public abstract class SmartProgressDialog
    extends ProgressDialog
{

  /**
   * This flag is used to keep reference to the existence of a title.
   */
  private boolean hasTitle;

  /**
   * The only constructor, so a theme must always be given.
   */
  public SmartProgressDialog(Context context, int theme)
  {
    super(context, theme);
  }

  @Override
  public final void setTitle(int titleId)
  {
    setTitle(getContext().getString(titleId));
  }

  @Override
  public final void setTitle(CharSequence title)
  {
    // Same rule as the alert dialog: a null or empty title counts as no title. This skips the
    // title styling and, before Honeycomb, hides the title panel.
    super.setTitle(title);
    // This flag is used to keep reference to the existence of a title.
    hasTitle = title != null && title.length() > 0;
  }

  /**
   * CUSTOMIZES THE THEME.
   * <p>
   * <div class="customize">
   * <ul>
   * <li>Custom typeface for the text fields using
   * {@link #getTitleTypeface()} and {@link #getMessageTypeface()}, and sets the font size using
   * {@link #getTitleTextDimenResourceId()} and {@link #getMessageTextDimenResourceId()}.</li>
   * <li>Sets the message text color with the provided {@link #getMessageTextColorResourceId()}.</li>
   * </ul>
   * </div>
   * <p>
   * <div class="working">
   * <ul>
   * <li>Removes the message padding and the empty title panel on the old devices.</li>
   * </ul>
   * </div>
   * </p>
   */
  @Override
  public final void show()
  {
    // Called first so that the platform views looked up below exist.
    super.show();
    /* LAYOUT ACCESS WRAPPING FOR DIALOG */
    // Retrieve the custom view (contains nothing for a ProgressDialog).
    final View customLayout = findViewById(android.R.id.custom);
    // Walks the same platform layout positions as SmartAlertDialog: the main layout is the
    // grandparent of the custom container, and the title sits at child 0, then 0, then 1. Any
    // missing level yields null and its styling is skipped.
    final ViewParent controlsLayout = customLayout == null ? null : customLayout.getParent();
    // Retrieve the main container of the dialog.
    final ViewGroup mainLayout = controlsLayout == null ? null : (ViewGroup) controlsLayout.getParent();
    // Retrieve the title container.
    final ViewGroup titlePanel = mainLayout == null ? null : (ViewGroup) mainLayout.getChildAt(0);
    final ViewGroup titleLayout = titlePanel == null ? null : (ViewGroup) titlePanel.getChildAt(0);
    final TextView titleView = (TextView) ((titleLayout == null || !(titleLayout.getChildAt(1) instanceof TextView)) ? null : titleLayout.getChildAt(1));
    // Retrieve the message container.
    final View view = findViewById(android.R.id.content);
    // The parent of the content view is the container whose padding is cleared before Honeycomb.
    final View messageLayout = (View) (view == null ? null : view.getParent());
    final TextView messageView = (TextView) findViewById(android.R.id.message);
    /* VISUAL CUSTOMIZATIONS */
    // Sets the title style.
    if (hasTitle == true)
    {
      if (titleView != null)
      {
        titleView.setTypeface(getTitleTypeface());
        // getDimension returns pixels, hence COMPLEX_UNIT_PX. A 16sp dimension at a scaled density
        // of 2 is set as 32px, not 64.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getResources().getDimension(getTitleTextDimenResourceId()));
      }
    }
    // Sets the message style.
    if (messageView != null)
    {
      messageView.setTypeface(getMessageTypeface());
      messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageView.getResources().getDimension(getMessageTextDimenResourceId()));
      messageView.setTextColor(getMessageTextColorResourceId());
    }
    // Workarounds for the old devices.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      /**
       * Removes the padding around the message container.
       */
      if (messageLayout != null)
      {
        // Applied before Honeycomb only.
        messageLayout.setPadding(0, 0, 0, 0);
      }
      if (hasTitle == false)
      {
        /**
         * Hides the empty title panel on the old devices.
         */
        if (titlePanel != null)
        {
          titlePanel.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Should return the resource id of the dimension that describes the text size of the title.
   * 
   * @return the resource id of the dimension
   */
  protected abstract int getTitleTextDimenResourceId();

  /**
   * Should provide the typeface of the title.
   * 
   * @return the typeface to apply to the title of the {@link SmartProgressDialog}
   */
  protected abstract Typeface getTitleTypeface();

  /**
   * This is called to get the color to set to the message.<br>
   * 
   * @return the desired color
   */
  protected abstract int getMessageTextColorResourceId();

  /**
   * Should return the resource id of the dimension that describes the text size of the message.
   * 
   * @return the resource id of the dimension
   */
  protected abstract int getMessageTextDimenResourceId();

  /**
   * Should provide the typeface of the message.
   * 
   * @return the typeface to apply to the message the {@link SmartProgressDialog}
   */
  protected abstract Typeface getMessageTypeface();

}
