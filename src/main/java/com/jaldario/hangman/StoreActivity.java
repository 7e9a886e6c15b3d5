/*
 * Shows a store where the player spends credits to unlock extra themes and, per language, the next
 * level. Row data is built in onRetrieveBusinessObjects as a list of wrappers, section headers and
 * rows of one or two items. It also maps each item id to a Runnable that performs the unlock, and
 * onSynchronizeDisplayObjects binds those wrappers to the ListView. Tapping an item sends a local
 * selection broadcast, which the activity's own listener turns into the current selection shown in
 * the title, description and purchase button. Confirming a purchase spends credits, runs the
 * mapped unlock, broadcasts the change and saves in the background, and the STORE_ACTION broadcast
 * that follows makes the activity rebuild its rows.
 */
package com.jaldario.hangman;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.jaldario.hangman.app.HangmanActivityAggregate;
import com.jaldario.hangman.app.HangmanAlertDialog;
import com.jaldario.hangman.app.HangmanProgressDialog;
import com.jaldario.hangman.bo.HangmanLevel;
import com.jaldario.hangman.bo.HangmanLevel.LevelsPackage;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.SmartAdapters;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses the screen's lifecycle callbacks (display objects, business objects, fulfil, synchronize)
 * and reacts to both its broadcast listener and clicks on the purchase and free-credits buttons.
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
public final class StoreActivity
    extends SmartAppCompatActivity<HangmanActivityAggregate>
    implements AppPublics.BroadcastListenerProvider, View.OnClickListener
{

  /**
   * View holder for a section header row, created once per inflated store_section view and reused
   * when the list recycles it.
   */
  private static final class SectionAttributes
  {

    private final TextView text;

    public SectionAttributes(View view)
    {
      text = view.findViewById(R.id.text);
      text.setTypeface(ResourcesCompat.getFont(view.getContext(), BaseHangmanApplication.Typefaces.RegularTypeface.font));
    }

    public void update(String title)
    {
      text.setText(title);

    }

  }

  /**
   * Wraps a section title as a list row of view type 0, so the adapter never hands its view to an
   * items row.
   */
  private static final class SectionWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<String>
  {

    public SectionWrapper(String title)
    {
      super(title, 0, R.layout.store_section);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view, String businessObject)
    {
      return new SectionAttributes(view);
    }

    @Override
    protected void updateView(Context context, Object holder, View view, String businessObject, int position)
    {
      ((SectionAttributes) holder).update(businessObject);
    }

    /**
     * Headers cannot be selected; the adapter reports this per position because areAllItemsEnabled
     * returns false.
     */
    @Override
    public boolean isEnabled(String businessObject)
    {
      return false;
    }

  }

  /**
   * Serializable so that the tapped item can travel as an Intent extra from the row's click
   * handler to the activity's broadcast listener.
   */
  private static final class PurchaseItem
      implements Serializable
  {

    private static final long serialVersionUID = 1;

    /**
     * Static, so it keeps counting across every store refresh in the process and is not part of
     * the serialized state.
     */
    private static int INSTANCE_COUNTER;

    /**
     * Each instance takes the next counter value, for example 0, 1, 2 for the first three items
     * built. The purchase code finds the unlock Runnable through this id, so the lookup does not
     * depend on receiving the same object reference.
     */
    public final int id = PurchaseItem.INSTANCE_COUNTER++;

    private PurchaseItem(int thumbailImageResourceId, String action, String title, String description, int creditsCost,
        boolean enabled, String analyticsEvent)
    {
      this.thumbailImageResourceId = thumbailImageResourceId;
      this.action = action;
      this.title = title;
      this.description = description;
      this.creditsCost = creditsCost;
      this.enabled = enabled;
      this.analyticsEvent = analyticsEvent;
    }

    public final int thumbailImageResourceId;

    public final int creditsCost;

    public final String action;

    public final String title;

    public final String description;

    /**
     * When false the item's block is shown but disabled; for themes this means the level is
     * already unlocked.
     */
    public final boolean enabled;

    /**
     * Event name logged to analytics after a successful purchase.
     */
    public final String analyticsEvent;

  }

  /**
   * Holder for an items row, which always holds two item blocks; the second is hidden when the row
   * carries a single item.
   */
  private static final class ItemsAttributes
  {
    private static final class ItemAttributes
    {

      private final View view;

      private final ImageView thumbnail;

      private final TextView label;

      private final TextView creditsCost;

      private ItemAttributes(View view)
      {
        this.view = view;
        thumbnail = view.findViewById(R.id.thumbnail);
        label = view.findViewById(R.id.label);
        label.setTypeface(ResourcesCompat.getFont(view.getContext(), BaseHangmanApplication.Typefaces.BoldTypeface.font));
        creditsCost = view.findViewById(R.id.creditsCost);
        creditsCost.setTypeface(ResourcesCompat.getFont(view.getContext(), BaseHangmanApplication.Typefaces.BoldTypeface.font));
      }

      /**
       * Views are recycled between rows, so each branch resets visibility, and the non-null branch
       * also resets the click listener and enabled state rather than keeping the previous row's
       * values.
       */
      public void update(final PurchaseItem businessObject)
      {
        if (businessObject == null)
        {
          // INVISIBLE rather than GONE keeps the empty block's space in the layout.
          view.setVisibility(View.INVISIBLE);
        }
        else
        {
          thumbnail.setImageResource(businessObject.thumbailImageResourceId);
          label.setText(businessObject.action);
          creditsCost.setText(creditsCost.getResources().getString(R.string.Store_creditsCost, businessObject.creditsCost));
          view.setVisibility(View.VISIBLE);
          view.setOnClickListener(new View.OnClickListener()
          {

            public void onClick(View view)
            {
              // Marks the block as selected before the broadcast is sent.
              view.setSelected(true);
              // The activity's listener receives this and stores the item as the current
              // selection.
              LocalBroadcastManager.getInstance(view.getContext())
                  .sendBroadcast(new Intent(AppPublics.MultiSelectionHandler.SELECTION_ACTION).putExtra("businessObject", businessObject));
            }
          });
          view.setEnabled(businessObject.enabled);
        }
      }

    }

    private final ItemAttributes attributes1;

    private final ItemAttributes attributes2;

    public ItemsAttributes(View view)
    {
      attributes1 = new ItemAttributes(view.findViewById(R.id.itemBlock1));
      attributes2 = new ItemAttributes(view.findViewById(R.id.itemBlock2));
    }

    /**
     * Expects one or two items with a non-null first element; both builders in
     * onRetrieveBusinessObjects produce arrays of that shape.
     */
    public void update(PurchaseItem[] items)
    {
      attributes1.update(items[0]);
      // The theme builder may put null at index 1 and the level builder may pass a one-element
      // array; both cases hide the second block.
      attributes2.update(items.length >= 2 ? items[1] : null);
    }

  }

  /**
   * List row of view type 1 holding one or two PurchaseItem values, inflated from store_items.
   */
  private static final class ItemsWrapper
      extends SmartAdapters.SimpleBusinessViewWrapper<PurchaseItem[]>
  {

    public ItemsWrapper(PurchaseItem[] items)
    {
      super(items, 1, R.layout.store_items);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view, PurchaseItem[] businessObject)
    {
      return new ItemsAttributes(view);
    }

    @Override
    protected void updateView(Context context, Object holder, View view, PurchaseItem[] businessObject, int position)
    {
      ((ItemsAttributes) holder).update(businessObject);
    }

    /**
     * Must stay within the adapter's getViewTypeCount of 2, alongside the headers' type 0.
     */
    @Override
    public int getType(int position, PurchaseItem[] businessObject)
    {
      return 1;
    }

  }

  /**
   * Sent after each purchase and listened to here, so a purchase triggers a rebuild of the store
   * rows.
   */
  static final String STORE_ACTION = "storeAction";

  private Player player;

  /**
   * Holds the last credits-related intent received, and its value feeds the credits display on
   * each synchronization.
   */
  private final HomeActivity.CreditsBonusHandler creditsBonusHandler = new HomeActivity.CreditsBonusHandler();

  private Button purchase;

  private Button freeCredits;

  private TextView title;

  private TextView description;

  /**
   * Rebuilt on each business-object retrieval; the adapter reads the instance captured at
   * synchronization time.
   */
  private List<SmartAdapters.BusinessViewWrapper<?>> wrappers;

  private ListView options;

  /**
   * Item currently chosen by the player, or null when nothing is selected or right after a
   * purchase completes.
   */
  private PurchaseItem purchaseItem;

  /**
   * Maps PurchaseItem.id to the action that unlocks that item's content; replaced with a fresh map
   * on every retrieval.
   */
  private SparseArray<Runnable> onPurchaseRunnables;

  private HomeActivity.MoreCreditsViewHolder moreCreditsViewHolder;

  private Player.CreditAnalytics creditAnalytics;

  /**
   * Listens for credits tokens and STORE_ACTION, which refresh the whole store, and for item
   * selections, which only update the detail panel.
   */
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
    {

      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        // Adds the actions the token keeper uses for credits tokens, so credit changes made
        // elsewhere also reach this screen.
        HangmanApplication.getTokenKeeper()
            .appendTo(intentFilter, new MoreCreditsActivity.CreditsTokenKind());
        intentFilter.addAction(STORE_ACTION);
        intentFilter.addAction(AppPublics.MultiSelectionHandler.SELECTION_ACTION);
        return intentFilter;
      }

      public void onReceive(Intent intent)
      {
        if (HangmanApplication.getTokenKeeper()
            .belongsTo(intent, new MoreCreditsActivity.CreditsTokenKind()) || STORE_ACTION.equals(intent.getAction()) == true)
        {
          // The intent is kept before the refresh so the credits display can show it when the
          // screen resynchronizes.
          creditsBonusHandler.set(intent);
          refreshBusinessObjectsAndDisplay(true, creditsBonusHandler, false);
        }
        else if (AppPublics.MultiSelectionHandler.SELECTION_ACTION.equals(intent.getAction()) == true)
        {
          // Replaces any previous selection; the selected item's fields fill the title,
          // description and purchase button.
          purchaseItem = (PurchaseItem) intent.getSerializableExtra("businessObject");
          updatePurchaseItem();
        }
      }
    };
  }

  /**
   * Binds the views and fonts once; purchase and free-credits click listeners are attached later
   * in onFulfillDisplayObjects.
   */
  @Override
  public void onRetrieveDisplayObjects()
  {
    setContentView(R.layout.store);
    moreCreditsViewHolder = new HomeActivity.MoreCreditsViewHolder(this, findViewById(R.id.moreCreditsBlock));
    options = findViewById(R.id.options);
    options.setDivider(null);
    // A transparent selector and no divider remove the list's own press highlight and separators
    // between rows.
    options.setSelector(getResources().getDrawable(android.R.color.transparent));
    options.setCacheColorHint(Color.TRANSPARENT);
    title = findViewById(R.id.title);
    title.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.StoreTypeface));
    description = findViewById(R.id.description);
    description.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.StoreTypeface));
    purchase = findViewById(R.id.purchase);
    purchase.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.RegularTypeface));
    freeCredits = findViewById(R.id.freeCredits);
    freeCredits.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.RegularTypeface));
  }

  /**
   * Loads the player and credit analytics, then builds every row and unlock action. A cache
   * failure while loading the player or analytics is rethrown as
   * BusinessObjectUnavailableException, so no rows are built in that case.
   */
  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      player = HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
      creditAnalytics = HangmanServices.getInstance().getCreditAnalytics(player.id);
    }
    catch (Values.CacheException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    final LevelsPackage levelsPackage = LevelsPackage.Default;
    final List<HangmanLevel> levels = HangmanServices.getInstance().getDefaultLevels(levelsPackage);

    wrappers = new ArrayList<SmartAdapters.BusinessViewWrapper<?>>();
    onPurchaseRunnables = new SparseArray<Runnable>();
    final List<HangmanLevel> extraLevels = HangmanServices.getInstance().getExtraLevels(levelsPackage);
    // With no extra themes, the theme section and its header are left out entirely.
    if (extraLevels.size() > 0)
    {
      wrappers.add(new SectionWrapper(getString(R.string.Store_extraThemes)));
      // Steps by two so each row pairs two themes, for example 5 extra levels give rows (0,1),
      // (2,3) and (4,null).
      for (int themeIndex = 0; themeIndex < extraLevels.size(); themeIndex += 2)
      {
        final HangmanLevel level1 = extraLevels.get(themeIndex);
        // For the last index of an odd-length list there is no partner, so level2 is null and the
        // row shows one block.
        final HangmanLevel level2 = themeIndex < extraLevels.size() - 1 ? extraLevels.get(themeIndex + 1) : null;
        final int creditsCost = getResources().getInteger(R.integer.Store_themeCreditsCost);
        final String language = player.getLanguage(LevelsPackage.Default);

        final PurchaseItem item1 = new PurchaseItem(getDrawableResourceId(HangmanApplication.getTheme(getApplicationContext(), levelsPackage, level1.themeId).getStoreThumbnailIllustrationResourceId()),
            getString(R.string.Store_getThemeAction),
            getResources().getStringArray(R.array.Home_themeLabels)[level1.themeOrdinal],
            getString(R.string.Store_getThemeExplanation), creditsCost, player.isUnlocked(LevelsPackage.Default, language, level1.level) == false, "ThemeCreditsPurchased");
        // Same as item1, built only when a second level exists; each item is disabled if its level
        // is already unlocked for the player's language.
        final PurchaseItem item2 = level2 == null ? null : new PurchaseItem(getDrawableResourceId(HangmanApplication.getTheme(getApplicationContext(), levelsPackage, level2.themeId).getStoreThumbnailIllustrationResourceId()),
            getString(R.string.Store_getThemeAction),
            getResources().getStringArray(R.array.Home_themeLabels)[level2.themeOrdinal],
            getString(R.string.Store_getThemeExplanation), creditsCost, player.isUnlocked(LevelsPackage.Default, language, level2.level) == false, "ThemeCreditsPurchased");
        wrappers.add(new ItemsWrapper(new PurchaseItem[] { item1, item2 }));
        // The Runnable captures this iteration's level and language, so it unlocks the right level
        // whenever the purchase is confirmed.
        onPurchaseRunnables.put(item1.id, new Runnable()
        {
          public void run()
          {
            player.unlockLevel(LevelsPackage.Default, language, level1, true, true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BaseHangmanApplication.UNLOCKED_LEVEL_ACTION));
          }
        });
        if (item2 != null)
        {
          onPurchaseRunnables.put(item2.id, new Runnable()
          {
            public void run()
            {
              player.unlockLevel(LevelsPackage.Default, language, level2, true, true);
              LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BaseHangmanApplication.UNLOCKED_LEVEL_ACTION));
            }
          });
        }
      }
    }
    // Builds one "unlock next level" offer per language, skipping the "spanish" value, and groups
    // the offers into rows of two.
    final String[] languagesValues = getResources().getStringArray(R.array.Home_languagesValues);
    final List<List<PurchaseItem>> lines = new ArrayList<List<PurchaseItem>>();
    for (int languageIndex = 0; languageIndex < languagesValues.length; languageIndex++)
    {
      final String language = languagesValues[languageIndex];
      if ("spanish".equals(language) == false)
      {
        final int lastUnlockedLevelOrdinal = player.getBestLevel(LevelsPackage.Default, language);
        // A player whose best level is already the last of the default levels gets no offer for
        // that language.
        if (lastUnlockedLevelOrdinal < levels.size() - 1)
        {
          final int nextLevelOrdinal = lastUnlockedLevelOrdinal + 1;
          final HangmanLevel nextHangmanLevel = HangmanLevel.getNextLevel(levels, lastUnlockedLevelOrdinal);
          // Only offered when the next level requires a positive minimum score and is not yet
          // unlocked.
          if (nextHangmanLevel.minimumScore > 0 && player.isUnlocked(LevelsPackage.Default, language, nextLevelOrdinal) == false)
          {
            // Opens a new row when none exists or the last one is full, so three qualifying
            // languages give rows [a, b] and [c].
            if (lines.size() <= 0 || lines.get(lines.size() - 1).size() >= 2)
            {
              lines.add(new ArrayList<PurchaseItem>());
            }
            final List<PurchaseItem> line = lines.get(lines.size() - 1);
            // The label shows the level one-based: a best level ordinal of 2 gives next ordinal 3,
            // displayed as level 4.
            final String action = getString(R.string.Store_unlockLevelAction, nextLevelOrdinal + 1, getResources().getStringArray(R.array.Home_languages)[languageIndex]);
            // The cost depends on the player's best score on the last unlocked level and is
            // computed by the next level. The same action string is used as both label and title.
            final int creditsCost = nextHangmanLevel.computeCreditsToUnlock(player.getBestScore(LevelsPackage.Default, language, lastUnlockedLevelOrdinal));
            final PurchaseItem item = new PurchaseItem(getDrawableResourceId(HangmanApplication.getTheme(getApplicationContext(), levelsPackage, nextHangmanLevel.themeId).getStoreThumbnailIllustrationResourceId()), action, action,
                getString(R.string.Store_unlockLevelExplanation), creditsCost, true, "UnlockedLevelCreditsPurchased");
            line.add(item);
            onPurchaseRunnables.put(item.id, new Runnable()
            {
              public void run()
              {
                player.unlockLevel(LevelsPackage.Default, language, nextHangmanLevel, true, true);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BaseHangmanApplication.UNLOCKED_LEVEL_ACTION));
              }
            });
          }
        }
      }
    }
    if (lines.size() > 0)
    {
      wrappers.add(new SectionWrapper(getString(R.string.Store_unlockLevels)));
      for (List<PurchaseItem> line : lines)
      {
        // Copies the row into an array of one or two items, which is the shape
        // ItemsAttributes.update expects.
        final PurchaseItem[] items = line.size() <= 1 ? new PurchaseItem[] { line.get(0) } : new PurchaseItem[] { line.get(0), line.get(1) };
        wrappers.add(new ItemsWrapper(items));
      }
    }
  }

  /**
   * Passes null as the credits block's click listener and routes both buttons to onClick.
   */
  @Override
  public void onFulfillDisplayObjects()
  {
    moreCreditsViewHolder.setOnClickListener(null);
    purchase.setOnClickListener(this);
    freeCredits.setOnClickListener(this);
  }

  /**
   * Redraws the credits total with the pending bonus and rebinds the list to the wrappers built by
   * the latest retrieval.
   */
  @Override
  public void onSynchronizeDisplayObjects()
  {
    moreCreditsViewHolder.onSynchronizeDisplayObjects(player.getCredits(), creditsBonusHandler.get());

    // A fresh adapter is built over the current wrappers on every synchronization, so rows rebuilt
    // by a refresh replace the old ones. It keeps its own list, which a later refresh, building a
    // new one off the UI thread, leaves as it is.
    final List<SmartAdapters.BusinessViewWrapper<?>> wrappers = this.wrappers;
    options.setAdapter(new BaseAdapter()
    {

      public View getView(int position, View convertView, ViewGroup parent)
      {
        final SmartAdapters.BusinessViewWrapper<?> wrapper = wrappers.get(position);
        View view = convertView;
        // Reuses the recycled view when given one; the matching view type guarantees it came from
        // the same kind of wrapper.
        if (view == null)
        {
          view = wrapper.getNewView(null, StoreActivity.this);
        }
        wrapper.updateView(StoreActivity.this, view, position);
        return view;
      }

      public long getItemId(int position)
      {
        return position;
      }

      public Object getItem(int position)
      {
        return wrappers.get(position);
      }

      public int getCount()
      {
        return wrappers.size();
      }

      @Override
      public int getItemViewType(int position)
      {
        return wrappers.get(position).getType(position);
      }

      @Override
      public boolean isEnabled(int position)
      {
        return wrappers.get(position).isEnabled();
      }

      // False makes the list ask isEnabled per position, which keeps section headers
      // non-clickable.
      @Override
      public boolean areAllItemsEnabled()
      {
        return false;
      }

      // Two types: 0 for section headers and 1 for item rows.
      @Override
      public int getViewTypeCount()
      {
        return 2;
      }
    });
  }

  /**
   * The purchase button acts only on a current selection; the free-credits button always opens the
   * credits screen.
   */
  public void onClick(View view)
  {
    if (view == purchase)
    {
      if (purchaseItem != null)
      {
        // With too few credits, for example 5 credits for an 8-credit item, the player is sent to
        // buy credits instead of seeing the confirmation.
        if (player.getCredits() < purchaseItem.creditsCost)
        {
          // Insufficient credits
          startActivity(new Intent(getApplicationContext(), MoreCreditsActivity.class));
        }
        else
        {
          // We must be sure the user wants the purchase
          final ProgressDialog progressDialog = new HangmanProgressDialog(this, R.style.Theme_Dialog_Hangman);
          progressDialog.setMessage(getString(R.string.Store_dialogMessage_purchasingItem));
          progressDialog.setIndeterminate(true);
          progressDialog.setCancelable(true);

          final HangmanAlertDialog dialog = new HangmanAlertDialog(this, R.style.Theme_Dialog_Hangman);
          dialog.setMessage(getString(R.string.Store_dialogMessage_confirmAction));
          dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new SmartCommands.GuardedDialogInterfaceClickListener(this)
          {

            @Override
            protected void runGuarded(DialogInterface dialog, int which) throws Exception
            {
              // Shown through runOnUiThread because the guarded listener may not be running on the
              // UI thread.
              runOnUiThread(new Runnable()
              {
                public void run()
                {
                  progressDialog.show();
                }
              });
              try
              {
                // Credits are spent first, then the unlock Runnable for this item id runs; an item
                // without a mapped Runnable only costs credits.
                player.expenseCredits(purchaseItem.creditsCost, null);
                final Runnable onPurchaseRunnable = onPurchaseRunnables.get(purchaseItem.id);
                if (onPurchaseRunnable != null)
                {
                  onPurchaseRunnable.run();
                }
                // Recorded as a negative amount, the same sign used for the credits token below.
                creditAnalytics.onCreditPurchased(-purchaseItem.creditsCost);
                // The credits token carries a negative amount, for example -3 for a 3-credit item,
                // so that the credits badges show the malus.
                HangmanApplication
                    .getTokenKeeper().rememberTokenAndBroadcast(new MoreCreditsActivity.CreditsTokenKind(-purchaseItem.creditsCost));
                // Triggers this activity's own refresh, which rebuilds rows so a bought theme
                // shows disabled and a level offer moves on.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(STORE_ACTION));
                // Saving the player and analytics is handed to SmartCommands as a separate
                // command, after the in-memory changes above.
                SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getApplicationContext())
                {
                  @Override
                  protected void runGuarded() throws Exception
                  {
                    HangmanServices.getInstance().savePlayer(player);
                    HangmanServices.getInstance().saveCreditAnalytics(creditAnalytics);
                  }
                });
                // Must run before the selection is cleared, since the event name is read from the
                // selected item.
                getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), purchaseItem.analyticsEvent, null);
                // Clears the selection so the detail panel empties and the purchase button hides
                // on the UI thread.
                purchaseItem = null;
                runOnUiThread(new Runnable()
                {
                  public void run()
                  {
                    updatePurchaseItem();
                  }
                });
                dialog.dismiss();
              }
              finally
              {
                // In finally so the progress dialog closes even when a step above throws.
                progressDialog.dismiss();
              }
            }
          });
          // No listener, so the cancel button just closes the dialog without changing anything.
          dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
          dialog.show();
        }
      }
    }
    else if (view == freeCredits)
    {
      startActivity(new Intent(getApplicationContext(), MoreCreditsActivity.class));
    }
  }

  /**
   * Fills or clears the detail panel from the current selection; the purchase button label
   * includes the item's credit cost.
   */
  private void updatePurchaseItem()
  {
    if (purchaseItem == null)
    {
      title.setText(null);
      description.setText(null);
      // INVISIBLE keeps the button's space so the layout does not shift when an item is later
      // selected.
      purchase.setVisibility(View.INVISIBLE);
    }
    else
    {
      title.setText(purchaseItem.title);
      description.setText(purchaseItem.description);
      purchase.setText(purchase.getResources().getString(R.string.Store_purchase, purchaseItem.creditsCost));
      purchase.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Resolves a drawable by its name in this app's package; Resources.getIdentifier returns 0 when
   * no such resource exists.
   */
  private int getDrawableResourceId(String resourceName)
  {
    return getResources().getIdentifier(resourceName, "drawable", getPackageName());
  }

}
