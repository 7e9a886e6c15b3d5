package com.talvovel.app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovel.droid4me.widget.OnSizeChangedListener;
import com.talvovel.droid4me.widget.SmartLinearLayout;

/**
 * Provides an easy way to override an {@link AlertDialog}'s various aspects.
 * <p>
 * <div class="customize">
 * <ul>
 * <li>Transparent default icon and bottom panel background.</li>
 * <li>Native Dialog sizes.</li>
 * <li>Custom Dialog width with {@link ListView}.</li>
 * <li>Custom styles for the various elements of the Dialog (see the corresponding {@link #getTitleTextDimenResourceId()},
 * {@link #getTitleTypeface()}, {@link #getMessageTextDimenResourceId()}, {@link #getMessageTypeface()} and
 * {@link #getButtonTypeface()} methods).</li>
 * </ul>
 * </div>
 * </p>
 * 
 */
public abstract class SmartAlertDialog
    extends AlertDialog
{

  /**
   * The message kept aside on the old devices, displayed once the dialog is shown.
   */
  private CharSequence message;

  /**
   * This flag is used to keep reference to the existence of a title.
   */
  private boolean hasTitle;

  /**
   * The current reference to the {@link ListView} contained into the {@link SmartAlertDialog}.
   */
  private ListView listView;

  /**
   * The header of the {@link ListView}.
   */
  private View listViewHeader;

  public SmartAlertDialog(Context context)
  {
    this(context, 0);
  }

  public SmartAlertDialog(Context context, int theme)
  {
    super(context, theme);
    setIcon(context.getResources().getDrawable(android.R.color.transparent));
  }

  @Override
  public final void setTitle(int titleId)
  {
    // Routed through setTitle(CharSequence) so that titles given as resources update the title
    // flag too.
    setTitle(getContext().getString(titleId));
  }

  @Override
  public final void setTitle(CharSequence title)
  {
    // Both overloads end here, so hasTitle always follows the last title given. A null or empty
    // title counts as none: show() then skips the title styling and, before Honeycomb, hides the
    // title panel.
    super.setTitle(title);
    // This flag is used to keep reference to the existence of a title.
    hasTitle = title != null && title.length() > 0;
  }

  public final void setMessage(int resId)
  {
    // Goes through setMessage(CharSequence) so that resource messages also get the old-device
    // handling.
    setMessage(getContext().getString(resId));
  }

  @Override
  public final void setMessage(CharSequence message)
  {
    /**
     * On the old devices, a placeholder message is set and the real one is kept aside until the dialog is shown
     * (otherwise the default {@link AlertDialog} behavior takes place).
     */
    if (message != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      // Before Honeycomb a single space is set in place of the text, and show() puts the kept
      // message back once the layout is known. A null message skips this and reaches the platform
      // unchanged.
      this.message = message;
      super.setMessage(" ");
      return;
    }
    super.setMessage(message);
  }

  @Override
  public final void setView(View view)
  {
    // setTextView styles the root itself and setTextViews only its descendants, so both calls are
    // needed to give every TextView the message typeface.
    super.setView(view);
    // Ensure we modify the TextViews within this View.
    setTextView(view);
    setTextViews(view);
  }

  /**
   * Shows a {@link ListView} in place of the content, or in addition to the {@code listViewHeader}, if it exists.
   * 
   * @param listViewHeader
   *          the custom {@link ListView} header to show - it can be {@code null}
   * @return the newly created {@link ListView} to populate
   */
  public final ListView setListView(View listViewHeader)
  {
    // Kept because before Honeycomb the header is only attached in show(), once the container
    // reports a width.
    this.listViewHeader = listViewHeader;
    final SmartLinearLayout container = new SmartLinearLayout(getContext());
    container.setOrientation(LinearLayout.VERTICAL);
    // Removes the default list styling of the ListView.
    listView = new ListView(getContext());
    listView.setCacheColorHint(0);
    listView.setDivider(null);
    listView.setSelector(getContext().getResources().getDrawable(android.R.color.transparent));
    // Before Honeycomb the container stays empty here. The header and the list are added by the
    // size listener set up in show().
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      if (listViewHeader != null)
      {
        // On SDK 11 and above the header is added above the ListView right away;
        // on old versions both are added once the dialog size is known.
        container.addView(listViewHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      }
      container.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }
    // setView also gives the message typeface to any TextView already in the container, such as
    // one inside the header on Honeycomb and above.
    setView(container);
    return (this.listView);
  }

  /**
   * Enables a {@link OnClickListener} on items contained into a {@link ListView}.
   * 
   * @param listView
   *          the {@link ListView} to which the {@link OnClickListener} should be attached
   * @param listener
   *          the {@link OnClickListener} to attach
   */
  public final void setListViewListener(ListView listView, final DialogInterface.OnClickListener listener)
  {
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int which, long id)
      {
        // The adapter position is passed on as "which", and the dialog itself as the
        // DialogInterface.
        listener.onClick(SmartAlertDialog.this, which);
      }
    });
  }

  /**
   * CUSTOMIZES THE BUTTONS LABELS, THE TITLE AND THE MESSAGE.
   * <p>
   * <div class="customize">
   * <ul>
   * <li>Custom fonts for the labels.</li>
   * </ul>
   * </div>
   */
  @Override
  public final void show()
  {
    // Must come first: the buttons and the platform layout views only exist once the dialog is
    // shown, so the lookups below would find nothing before it.
    super.show();
    int[] buttons = new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };
    final Typeface buttonsTypeface = getButtonTypeface();
    for (int buttonId : buttons)
    {
      final Button button = getButton(buttonId);
      // A button that was never configured is null, and a null typeface keeps the default font.
      if (button != null && buttonsTypeface != null)
      {
        button.setTypeface(buttonsTypeface);
      }
    }
    /* LAYOUT ACCESS WRAPPING FOR DIALOG */
    // Retrieve the "custom" container of the dialog.
    final ViewGroup customLayout = (ViewGroup) findViewById(android.R.id.custom);
    // The lookups below rely on the position of views in the platform dialog layout. The main
    // layout is the grandparent of the custom container. The title sits at child 0, then 0, then
    // 1, and the message at child 1, then 0, then 0. Any missing level yields null, and the
    // styling that needs it is skipped.
    final ViewParent controlsLayout = customLayout == null ? null : customLayout.getParent();
    // Retrieve the main container of the dialog.
    final ViewGroup mainLayout = (ViewGroup) (controlsLayout == null ? null : controlsLayout.getParent());
    // Retrieve the title container.
    final ViewGroup titlePanel = (ViewGroup) (mainLayout == null ? null : mainLayout.getChildAt(0));
    final ViewGroup titleLayout = (ViewGroup) (titlePanel == null ? null : titlePanel.getChildAt(0));
    final TextView titleView = (TextView) (titleLayout == null || (!(titleLayout.getChildAt(1) instanceof TextView)) ? null : titleLayout.getChildAt(1));
    // Retrieve the message container.
    final ViewGroup contentLayout = (ViewGroup) (mainLayout == null ? null : mainLayout.getChildAt(1));
    final ViewGroup messageLayout = (ViewGroup) (contentLayout == null ? null : contentLayout.getChildAt(0));
    final TextView messageView = (TextView) (messageLayout == null || (!(messageLayout.getChildAt(0) instanceof TextView)) ? null : messageLayout.getChildAt(0));
    /* VISUAL CUSTOMIZATIONS */
    // Sets the title style.
    if (hasTitle == true)
    {
      if (titleView != null)
      {
        final Typeface titleTypeface = getTitleTypeface();
        if (titleTypeface != null)
        {
          titleView.setTypeface(titleTypeface);
        }
        // getDimension already returns pixels, hence COMPLEX_UNIT_PX. For example, 16sp at a
        // scaled density of 2 gives 32, which would become 64px under the default sp unit.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(getTitleTextDimenResourceId()));
      }
    }
    // Sets the message style.
    if (messageView != null)
    {
      final Typeface messageTypeface = getMessageTypeface();
      if (messageTypeface != null)
      {
        messageView.setTypeface(messageTypeface);
      }
      messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(getMessageTextDimenResourceId()));
    }
    // Sets the background color of the bottom of the dialog: works only on
    // Android 4.0 or above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      ((View) findViewById(android.R.id.button1).getParent()).setBackgroundColor(Color.TRANSPARENT);
    }
    /* WORKAROUND FOR MESSAGE AND LISTVIEW ON OLD DEVICES */
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      if (hasTitle == false)
      {
        // Hides the empty title panel on the old devices.
        if (titlePanel != null)
        {
          titlePanel.setVisibility(View.GONE);
        }
      }
      /**
       * Displays the message kept aside on the old devices.<br />
       * This workaround must be done after the View has been laid out.
       */
      if (message != null)
      {
        if (messageView != null && messageLayout != null)
        {
          // Sizes the message to the width of its container, which is only
          // known once the dialog has been laid out, then sets the message.
          new Handler().postDelayed(new Runnable()
          {

            public void run()
            {
              messageView.setLayoutParams(new FrameLayout.LayoutParams(messageLayout.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
              // Calls the AlertDialog implementation directly, because this class's setMessage
              // would once more swap the text for a placeholder on these devices.
              SmartAlertDialog.super.setMessage(message);
            }
          }, 1L);
        }
        else
        {
          // Directly display the message of the Dialog.
          super.setMessage(message);
        }
      }
      /**
       * This workaround must be done after the view has been laid out.
       */
      if (listView != null)
      {
        if (hasTitle == false)
        {
          if (titlePanel != null)
          {
            titlePanel.setMinimumHeight(0);
          }
        }
        // The SmartLinearLayout created by setListView is expected as the first child of the
        // custom container. Otherwise nothing below runs.
        final SmartLinearLayout customView = customLayout == null || !(customLayout.getChildAt(0) instanceof SmartLinearLayout) ? null : (SmartLinearLayout) customLayout.getChildAt(0);
        if (customView != null)
        {
          // The listener is only registered while the custom container has no width yet.
          if (customLayout != null && customLayout.getWidth() <= 0)
          {
            // This hack gets the size of the element and adjusts the custom
            // width.
            customView.setOnSizeChangedListener(new OnSizeChangedListener<SmartLinearLayout>()
            {

              public void onSizeChanged(SmartLinearLayout view, int w, int h, int oldw, int oldh)
              {
                if (w > 0)
                {
                  // Sets the ListView to the width it should have within the
                  // dialog.
                  if (customView.getChildCount() == 0)
                  {
                    if (listViewHeader != null)
                    {
                      customView.addView(listViewHeader);
                    }
                    // Immediately setup the ListView.
                    customView.addView(listView);
                  }
                  // The list width is set again to the new width on every non-zero size change.
                  listView.setLayoutParams(new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT));
                }
              }
            });
          }
          // Immediately makes the custom layout fill its parent.
          customView.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
      }
    }
  }

  /**
   * Recursively sets the proper typeface for all the {@link TextView}s of this view.
   * <p>
   * NOTE: this only works for types of {@link View} that inherit {@link ViewGroup}.
   * </p>
   * 
   * @param view
   *          the root view to modify
   */
  private void setTextViews(View view)
  {
    // Non-ViewGroup views are left alone here. The root itself is handled by setTextView in
    // setView.
    if (view instanceof ViewGroup)
    {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++)
      {
        View child = group.getChildAt(index);
        setTextView(child);
        setTextViews(child);
      }
    }
  }

  /**
   * Sets the proper typeface for the provided view, if it is a {@link TextView}.
   * 
   * @param view
   *          the view to check
   */
  private void setTextView(View view)
  {
    if (view instanceof TextView)
    {
      ((TextView) view).setTypeface(getMessageTypeface());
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
   * @return the typeface to apply to the title of the {@link SmartAlertDialog}
   */
  protected abstract Typeface getTitleTypeface();

  /**
   * Should return the resource id of the dimension that describes the text size of the message.
   * 
   * @return the resource id of the dimension
   */
  protected abstract int getMessageTextDimenResourceId();

  /**
   * Should provide the typeface of the message.
   * 
   * @return the typeface to apply to the message the {@link SmartAlertDialog}
   */
  protected abstract Typeface getMessageTypeface();

  /**
   * Should provide the typeface of the buttons.
   * 
   * @return the typeface to apply to the buttons the {@link SmartAlertDialog}
   */
  protected abstract Typeface getButtonTypeface();

}
