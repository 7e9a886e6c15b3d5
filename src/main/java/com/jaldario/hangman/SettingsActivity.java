/*
 * Shows a settings screen where the player moves through categories of settings one at a time and
 * pages through each category's items in a ViewPager. The lifecycle callbacks split the work:
 * views are looked up and cached, then the player and two parallel lists of category labels and
 * item data are built, then listeners and the pager adapter are wired, and the credit counter is
 * synchronised last. The listeners read categoryPosition, and every change to it must go through
 * updateCategorySelection so the adapter is rebuilt. Toggling a notification item stores the
 * choice in SharedPreferences, reports it as a user property and subscribes to or unsubscribes
 * from the matching FCM topic. The static helpers let other code read those notification and Play
 * Games sign-in preferences.
 */
package com.jaldario.hangman;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jaldario.hangman.app.HangmanActivityAggregate;
import com.jaldario.hangman.app.HangmanAlertDialog;
import com.jaldario.hangman.app.HangmanUserPropertiesSender;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanServices;
import com.google.example.games.basegameutils.GameHelper;
import com.google.example.games.basegameutils.SmartBaseGameActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
public final class SettingsActivity
    extends SmartAppCompatActivity<HangmanActivityAggregate>
    implements AppPublics.BroadcastListenerProvider, View.OnClickListener
{

  /**
   * Request code passed to startActivityForResult when opening the Play Games activity;
   * onActivityResult matches on it to relabel the sharing button.
   */
  private static final int REQUEST_CODE = 345;

  /**
   * Each constant pairs a language code with the FCM topic name for that language; for the three
   * shown, both strings are identical.
   */
  public enum LanguageNotificationType
  {

    English("en", "en"), //
    French("fr", "fr"), //
    Spanish("es", "es");

    public final String language;

    public final String fcmTopic;

    private LanguageNotificationType(String language, String fcmTopic)
    {
      this.language = language;
      this.fcmTopic = fcmTopic;
    }

  }

  /**
   * Pairs a platform name with its FCM topic name, in the same way as the language constants.
   */
  public enum PlateformNotificationType
  {

    Android("android", "android"); //

    public final String platform;

    public final String fcmTopic;

    private PlateformNotificationType(String platform, String fcmTopic)
    {
      this.platform = platform;
      this.fcmTopic = fcmTopic;
    }

  }

  /**
   * A notification category the user can switch on or off. Each constant's name builds its
   * preference key, user property name and analytics event name, and its constructor argument is
   * the FCM topic. For example, WordOfTheDay gives "notificationType.WordOfTheDay",
   * "notificationWordOfTheDay", "NotificationWordOfTheDayOn" or "NotificationWordOfTheDayOff", and
   * the topic "wordoftheday".
   */
  public enum NotificationType
  {

    Information("information"), //
    NewContent("newcontent"), //
    FreeCredits("freecredits"), //
    DiscountedItems("discount"), //
    Polls("polls"), //
    WordOfTheDay("wordoftheday");

    private final String fcmTopic;

    private NotificationType(String fcmTopic)
    {
      this.fcmTopic = fcmTopic;
    }

    /**
     * Every constant currently returns true, so a category with no stored preference counts as
     * enabled.
     */
    public boolean isEnabledByDefault()
    {
      switch (this)
      {
      case WordOfTheDay:
        return true;
      default:
        return true;
      }
    }

    /**
     * The enum's toString is the constant name, so renaming a constant changes this key and
     * earlier stored choices are no longer found.
     */
    public String toPreferencesString()
    {
      return "notificationType." + this.toString();
    }

    public String toAppInfoString()
    {
      return "notification" + this.toString();
    }

    /**
     * For example, Polls with enable true gives "NotificationPollsOn".
     */
    public String toEventName(boolean enable)
    {
      return "Notification" + this.toString() + (enable == true ? "On" : "Off");
    }

    public String toFcmTopic()
    {
      return fcmTopic;
    }

  }

  /**
   * Preference key for the Play Games sign-in flag; reads default to false when it has never been
   * written.
   */
  private static final String GOOGLE_PLAY_GAME_SERVICES_SIGNED_IN_PREFERENCE_KEY = "googlePlayGameServicesSignedIn";

  /**
   * Is set when receiving a credits token intent.
   */
  private final HomeActivity.CreditsBonusHandler creditsBonusHandler = new HomeActivity.CreditsBonusHandler();

  /**
   * Loaded in onRetrieveBusinessObjects; only its credits are used here, when synchronising the
   * credit display.
   */
  private Player player;

  /**
   * Holds the set of data to display for the settings flow.
   */
  private List<List<ItemData>> itemDatas;

  /**
   * The categories labels.
   */
  private List<String> categoryLabels;

  /**
   * Index into both categoryLabels and itemDatas. It stays within 0 to size-1 because the arrow
   * that would leave that range is hidden, and hidden views get no clicks.
   */
  private int categoryPosition = 0;
  private HomeActivity.MoreCreditsViewHolder moreCreditsViewHolder;

  /**
   * These views are cached in onRetrieveDisplayObjects and wired in onFulfillDisplayObjects.
   */
  private TextView category;

  private View previousCategory;

  private View nextCategory;

  private View previousItem;

  private View nextItem;

  private ViewPager itemPager;

  /**
   * Is refreshed starting from the shared preferences values.
   */
  public static boolean isNotificationEnabled(SharedPreferences preferences, NotificationType notificationType)
  {
    final boolean defaultValue;
    // Only a default branch exists, so every type falls back to isEnabledByDefault; a per-type
    // default would be a new case here.
    switch (notificationType)
    {
    default:
      defaultValue = notificationType.isEnabledByDefault();
    }
    return preferences.getBoolean(notificationType.toPreferencesString(), defaultValue);
  }

  /**
   * Reports the choice as a user property, changes the FCM topic subscription, then stores the
   * value. apply writes to disk in the background but updates the in-memory preferences at once,
   * so a call to isNotificationEnabled straight afterwards already sees the new value.
   */
  private static void setNotificationEnabled(Context context, SharedPreferences preferences, NotificationType notificationType, boolean value)
  {
    HangmanUserPropertiesSender.getInstance().sendUserProperty(context, notificationType.toAppInfoString(), value);
    if (value)
    {
      FirebaseMessaging.getInstance().subscribeToTopic(notificationType.toFcmTopic());
    }
    else
    {
      FirebaseMessaging.getInstance().unsubscribeFromTopic(notificationType.toFcmTopic());
    }
    preferences.edit().putBoolean(notificationType.toPreferencesString(), value).apply();
  }


  /**
   * Reads the sign-in flag kept under GOOGLE_PLAY_GAME_SERVICES_SIGNED_IN_PREFERENCE_KEY; its
   * writer is the static setter below.
   */
  public static boolean isSignedInToGooglePlayGameServices(SharedPreferences preferences)
  {
    return preferences.getBoolean(GOOGLE_PLAY_GAME_SERVICES_SIGNED_IN_PREFERENCE_KEY, false);
  }

  public static void setSignedInToGooglePlayGameServices(SharedPreferences preferences, boolean value)
  {
    preferences.edit().putBoolean(GOOGLE_PLAY_GAME_SERVICES_SIGNED_IN_PREFERENCE_KEY, value).apply();
  }

  /**
   * On return from the Play Games activity, the sharing button's label is set from the current
   * sign-in state. findViewById returns null when no view with that id is attached, and then
   * nothing changes.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CODE)
    {
      final Button button = (Button) findViewById(R.id.button);
      if (button != null)
      {
        button.setText(GameHelper.getInstance().isSignedIn() ? R.string.Settings_categorySharing_googlePlus_disconnect
            : R.string.Settings_categorySharing_googlePlus_connect);
      }
    }
  }

  /**
   * A new listener is returned on each call. Its filter matches credits token broadcasts and the
   * multi-selection action, but onReceive acts only on credits tokens.
   */
  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
    {

      @Override
      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        HangmanApplication.getTokenKeeper().appendTo(intentFilter,
            new BaseHangmanApplication.TokenKind[] { new MoreCreditsActivity.CreditsTokenKind() });
        intentFilter.addAction(AppPublics.MultiSelectionHandler.SELECTION_ACTION);
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {
        // A credits token is stored in the handler, then business objects and display are
        // refreshed so the new credit count and bonus appear.
        if (HangmanApplication.getTokenKeeper().belongsTo(intent, new BaseHangmanApplication.TokenKind[] { new MoreCreditsActivity.CreditsTokenKind() }))
        {
          creditsBonusHandler.set(intent);
          refreshBusinessObjectsAndDisplay(true, creditsBonusHandler, false);
        }
      }
    };
  }

  /**
   * Only inflates the layout, applies the bold typeface and caches views; no listeners or data are
   * attached yet.
   */
  @Override
  public void onRetrieveDisplayObjects()
  {
    setContentView(R.layout.settings);

    moreCreditsViewHolder = new HomeActivity.MoreCreditsViewHolder(this, findViewById(R.id.moreCreditsBlock));
    moreCreditsViewHolder.moreCredits.setImageResource(R.drawable.bt_settings_more_credits);
    ((TextView) findViewById(R.id.titleBoard)).setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.BoldTypeface));

    category = (TextView) findViewById(R.id.category);
    category.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.BoldTypeface));
    previousCategory = findViewById(R.id.previousCategory);
    nextCategory = findViewById(R.id.nextCategory);
    previousItem = findViewById(R.id.previousItem);
    nextItem = findViewById(R.id.nextItem);
    itemPager = (ViewPager) findViewById(R.id.itemPager);
  }

  /**
   * Fetches the player and builds the category data that the display callbacks index into. A cache
   * failure is rethrown as BusinessObjectUnavailableException.
   */
  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      player = HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
    }
    catch (Values.CacheException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    // Both lists are filled in pairs, one label per item list, so an index means the same category
    // in each.
    itemDatas = new ArrayList<List<ItemData>>();
    categoryLabels = new ArrayList<String>();

    // The notifications items
    {
      categoryLabels.add(getString(R.string.Settings_categoryNotifications));

      final List<ItemData> notifications = new ArrayList<ItemData>();
      notifications.add(new NotificationItemData(getString(R.string.Settings_categoryNotifications_title1), getString(R.string.Settings_categoryNotifications_text1,
          getString(R.string.applicationFullName)), NotificationType.Information));
      notifications.add(new NotificationItemData(getString(R.string.Settings_categoryNotifications_title2), getString(R.string.Settings_categoryNotifications_text2),
          NotificationType.NewContent));

      notifications.add(new NotificationItemData(getString(R.string.Settings_categoryNotifications_title3), getString(R.string.Settings_categoryNotifications_text3),
          NotificationType.FreeCredits));
      notifications.add(new NotificationItemData(getString(R.string.Settings_categoryNotifications_title4), getString(R.string.Settings_categoryNotifications_text4),
          NotificationType.DiscountedItems));
      notifications.add(new NotificationItemData(getString(R.string.Settings_categoryNotifications_title5), getString(R.string.Settings_categoryNotifications_text5),
          NotificationType.Polls));
      notifications.add(new NotificationItemData(getString(R.string.Settings_categoryNotifications_title6), getString(R.string.Settings_categoryNotifications_text6),
          NotificationType.WordOfTheDay));
      itemDatas.add(notifications);
    }

    // The sharing items
    {
      // The sharing category is added only when Play services are available. There are then 3
      // categories, or 2 without it, and the GDPR category moves from index 2 to index 1.
      if (SmartBaseGameActivity.isGooglePlayServicesAvailable(getApplicationContext()) == true)
      {
        categoryLabels.add(getString(R.string.Settings_categorySharing));

        final List<ItemData> sharing = new ArrayList<ItemData>();
        sharing.add(new SharingItemData(getString(R.string.Settings_categorySharing_title1), getString(R.string.Settings_categorySharing_text1)));
        itemDatas.add(sharing);
      }
    }

    // The GDPR items
    {
      categoryLabels.add(getString(R.string.Settings_categorySecurity_gdprOptin_title1));

      final List<ItemData> gdpr = new ArrayList<ItemData>();
      // Empty title because the GDPR panel only shows text and a button.
      gdpr.add(new GDPRItemData("", getString(R.string.Settings_categorySecurity_gdprOptin_text1)));
      itemDatas.add(gdpr);
    }

  }

  /**
   * Needs the lists built in onRetrieveBusinessObjects and the views cached in
   * onRetrieveDisplayObjects, since updateCategorySelection and setAdapter read both.
   */
  @Override
  public void onFulfillDisplayObjects()
  {
    moreCreditsViewHolder.setOnClickListener(R.style.Theme_Dialog_Hangman_Settings);

    previousCategory.setOnClickListener(this);
    nextCategory.setOnClickListener(this);
    updateCategorySelection();

    previousItem.setOnClickListener(this);
    nextItem.setOnClickListener(this);
    setAdapter();
    // Keeps the item arrows in step when the user swipes instead of tapping them.
    itemPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
    {

      @Override
      public void onPageSelected(int position)
      {
        updateItemSelection(position);
      }

    });
    updateItemSelection(0);
  }

  /**
   * Shows the player's credits together with any bonus set by a received credits token.
   */
  @Override
  public void onSynchronizeDisplayObjects()
  {

    moreCreditsViewHolder.onSynchronizeDisplayObjects(player.getCredits(), creditsBonusHandler.get());
  }

  /**
   * Category arrows shift categoryPosition and rebuild the pager. Item arrows move the pager by
   * one page, and ViewPager clamps out-of-range indices to the first or last page.
   */
  @Override
  public void onClick(View view)
  {
    if (view == previousCategory)
    {
      categoryPosition--;
      updateCategorySelection();
    }
    else if (view == nextCategory)
    {
      categoryPosition++;
      updateCategorySelection();
    }
    else if (view == previousItem)
    {
      itemPager.setCurrentItem(itemPager.getCurrentItem() - 1);
    }
    else if (view == nextItem)
    {
      itemPager.setCurrentItem(itemPager.getCurrentItem() + 1);
    }
  }

  /**
   * Shows the label for the current category and shows each arrow only if a category exists on
   * that side. For example, with 3 categories at position 2, only the previous arrow is visible.
   * Rebuilding the adapter resets the pager to the category's first item.
   */
  private void updateCategorySelection()
  {
    category.setText(categoryLabels.get(categoryPosition));
    previousCategory.setVisibility(categoryPosition > 0 ? View.VISIBLE : View.INVISIBLE);
    nextCategory.setVisibility(categoryPosition < (itemDatas.size() - 1) ? View.VISIBLE : View.INVISIBLE);

    // We refresh the adapter
    setAdapter();
  }

  /**
   * @param position an index in the range content of the current selected category. The navigation buttons are updated.
   */
  private void updateItemSelection(int position)
  {
    // With 6 notification items: at 0 only the next arrow shows, at 5 only the previous arrow, and
    // in between both show.
    previousItem.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
    nextItem.setVisibility(position < (itemDatas.get(categoryPosition).size() - 1) ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Apply the adapter holding the given category position.
   */
  private void setAdapter()
  {
    // getCount and instantiateItem read categoryPosition each time they run, so a fresh adapter is
    // set whenever the category changes; this makes the pager reload its pages for the new
    // category.
    itemPager.setAdapter(new PagerAdapter()
    {

      @Override
      public int getCount()
      {
        return itemDatas.get(categoryPosition).size();
      }

      @Override
      public Object instantiateItem(ViewGroup collection, int position)
      {
        // A new panel view is built for every page the pager creates, and the same object is
        // returned as the key for isViewFromObject.
        final View view = itemDatas.get(categoryPosition).get(position).computeView(position);
        collection.addView(view, 0);
        return view;
      }

      @Override
      public void destroyItem(ViewGroup collection, int position, Object view)
      {
        // Pages are removed from the container when the pager drops them; a later visit builds
        // them again through computeView.
        collection.removeView((View) view);
      }

      @Override
      public boolean isViewFromObject(View view, Object object)
      {
        return view == object;
      }

    });

    // A new category always opens on its first item, and the arrows are updated to match.
    itemPager.setCurrentItem(0);
    updateItemSelection(0);
  }

  /**
   * Allows to centralize the title and text of each setting item.
   */
  private abstract static class ItemData
  {
    
    /**
     * Shown as the panel heading by subclasses whose layout has a title view.
     */
    public final String title;

    public final String text;

    public ItemData(String title, String text)
    {
      this.title = title;
      this.text = text;
    }

    /**
     * Called by the pager adapter for each page; each subclass inflates its own panel layout and
     * wires its button.
     */
    public abstract View computeView(int position);

  }

  /**
   * A panel for one NotificationType whose button switches that notification on or off. The title
   * and text are greyed out while it is off.
   */
  private final class NotificationItemData
      extends ItemData
  {

    private final NotificationType notificationType;

    public NotificationItemData(String title, String text, NotificationType notificationType)
    {
      super(title, text);
      this.notificationType = notificationType;
    }

    @Override
    public View computeView(int position)
    {
      // Inflated without a parent; the pager adapter adds the view to the container.
      final View item = getLayoutInflater().inflate(R.layout.settings_notification_panel, null);
      final View panel = item.findViewById(R.id.panel);
      final TextView title = (TextView) item.findViewById(R.id.title);
      final TextView text = (TextView) item.findViewById(R.id.text);
      final Button button = (Button) item.findViewById(R.id.button);

      getAggregate().setTypeface(title, BaseHangmanApplication.Typefaces.BoldTypeface);
      title.setText(this.title);

      getAggregate().setTypeface(text, BaseHangmanApplication.Typefaces.LightTypeface);
      text.setText(this.text);

      getAggregate().setTypeface(button, BaseHangmanApplication.Typefaces.BoldTypeface);
      updateButton(panel, button, title, text);
      button.setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View view)
        {
          // The target state is the opposite of the stored one, so the same button both enables
          // and disables.
          final boolean value = !isNotificationEnabled(getPreferences(), notificationType);
          // The event is logged as soon as the button is pressed, before any confirmation.
          getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), notificationType.toEventName(value), null);
          // Turning a notification off asks for confirmation first; turning it on is saved
          // straight away.
          if (value == false)
          {
            final HangmanAlertDialog alertDialog = new HangmanAlertDialog(SettingsActivity.this, R.style.Theme_Dialog_Hangman_Store);
            alertDialog.setTitle(getString(R.string.Settings_categoryNotifications_dialogTitle));
            alertDialog.setMessage(getString(R.string.Settings_categoryNotifications_dialogMessage));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener()
            {

              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                saveSettingsAndUpdateButton(panel, button, title, text, value);
              }

            });
            // A null listener only closes the dialog, so the stored setting and button stay as
            // they were.
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), (DialogInterface.OnClickListener) null);
            alertDialog.show();
          }
          else
          {
            saveSettingsAndUpdateButton(panel, button, title, text, value);
          }
        }
      });
      return item;
    }

    /**
     * Reads the stored state: disabled shows grey text and the accept label, enabled shows white
     * text and the refuse label.
     */
    private void updateButton(View panel, Button button, TextView title, TextView text)
    {
      final boolean isNotificationEnabled = isNotificationEnabled(getPreferences(), notificationType);
      final int color;
      if (isNotificationEnabled == false)
      {
        color = getResources().getColor(android.R.color.darker_gray);
      }
      else
      {
        color = getResources().getColor(android.R.color.white);
      }
      title.setTextColor(color);
      text.setTextColor(color);
      button.setText(isNotificationEnabled == false ? R.string.Settings_categoryNotifications_accept : R.string.Settings_categoryNotifications_refuse);
    }

    /**
     * Saves first so that updateButton reads the new value back from the preferences.
     */
    private void saveSettingsAndUpdateButton(View panel, Button button, TextView title, TextView text, boolean value)
    {
      setNotificationEnabled(panel.getContext(), getPreferences(), notificationType, value);
      updateButton(panel, button, title, text);
    }

  }

  /**
   * A single panel whose button opens the Play Games activity to connect or disconnect, labelled
   * from the current sign-in state.
   */
  private final class SharingItemData
      extends ItemData
  {

    public SharingItemData(String title, String text)
    {
      super(title, text);
    }

    @Override
    public View computeView(int position)
    {
      final View item = getLayoutInflater().inflate(R.layout.settings_sharing_panel, null);
      final TextView title = (TextView) item.findViewById(R.id.title);
      final TextView text = (TextView) item.findViewById(R.id.text);
      final Button button = (Button) item.findViewById(R.id.button);

      getAggregate().setTypeface(title, BaseHangmanApplication.Typefaces.BoldTypeface);
      title.setText(this.title);

      getAggregate().setTypeface(text, BaseHangmanApplication.Typefaces.LightTypeface);
      text.setText(this.text);

      getAggregate().setTypeface(button, BaseHangmanApplication.Typefaces.BoldTypeface);
      button.setText(GameHelper.getInstance().isSignedIn() ? R.string.Settings_categorySharing_googlePlus_disconnect
          : R.string.Settings_categorySharing_googlePlus_connect);
      // Disabled when Play services are unavailable. This category is only built when they were
      // available, so it matters only if that changes.
      button.setEnabled(SmartBaseGameActivity.isGooglePlayServicesAvailable(getApplicationContext()));
      button.setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View view)
        {
          // Passes the SIGN_OUT extra with an empty string value. The result comes back through
          // REQUEST_CODE, where the label is refreshed.
          startActivityForResult(new Intent(getApplicationContext(), GooglePlayGameServicesActivity.class).putExtra(
              GooglePlayGameServicesActivity.SIGN_OUT, ""), REQUEST_CODE);
        }
      });
      return item;
    }

  }

  /**
   * A panel with the consent text and one button.
   */
  private final class GDPRItemData
      extends ItemData
  {

    public GDPRItemData(String title, String text)
    {
      super(title, text);
    }

    @Override
    public View computeView(int position)
    {
      final View item = getLayoutInflater().inflate(R.layout.settings_gdpr_panel, null);
      final TextView text = (TextView) item.findViewById(R.id.text);
      getAggregate().setTypeface(text, BaseHangmanApplication.Typefaces.LightTypeface);
      text.setText(this.text);

      final Button button = (Button) item.findViewById(R.id.button);
      getAggregate().setTypeface(button, BaseHangmanApplication.Typefaces.BoldTypeface);
      // The label is the same fixed update string whatever the state.
      updateButton(button);
      button.setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View view)
        {
        }
      });
      return item;
    }

    private void updateButton(Button button)
    {
      button.setText(getString(R.string.Settings_button_update));
    }

  }

}
