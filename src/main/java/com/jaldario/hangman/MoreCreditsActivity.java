package com.jaldario.hangman;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jaldario.hangman.app.HangmanActivityAggregate;
import com.jaldario.hangman.app.HangmanAlertDialog;
import com.jaldario.hangman.app.HangmanProgressDialog;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.vending.HangmanOnPurchaseStateChangeListener;
import com.jaldario.hangman.ws.HangmanServices;
import com.android.vending.billing.BillingProcessor;
import com.android.vending.billing.GoogleV3BillingProcessor;
import com.android.vending.billing.v3.Purchase;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

/**
 * The screen where the player gets more credits, or removes the ads: the items of {@code R.array.MoreCredits_purchaseItemIds}
 * are sold through the In-app Billing, and free credits are won through a rewarded video. It receives the optional extras
 * {@code "theme"} (the style resource id of its dialogs) and {@code "forRemovingAds"} (a boolean: only the items which
 * remove the ads are then offered).
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
public final class MoreCreditsActivity
    extends SmartAppCompatActivity<HangmanActivityAggregate>
    implements View.OnClickListener
{

  /**
   * The token broadcast whenever the credits of the player change, carrying the change, so that the screens refresh
   * their credits and show the bonus or the malus.
   */
  public static final class CreditsTokenKind
      extends BaseHangmanApplication.TokenKind
  {

    private static final long serialVersionUID = 1L;

    private static final String CREDITS_BONUS_EXTRA = "creditsBonus";

    /**
     * The change of the credits: positive for a bonus, negative for a malus.
     */
    public final int creditsBonus;

    /**
     * The kind used to listen to the token.
     */
    public CreditsTokenKind()
    {
      this(0);
    }

    public CreditsTokenKind(int creditsBonus)
    {
      super("creditsChangedAction", 0);
      this.creditsBonus = creditsBonus;
    }

    /**
     * Reads the change back from the broadcast that {@link #enrichBroadcast(Intent)} filled.
     */
    public CreditsTokenKind(Intent intent)
    {
      this(intent.getIntExtra(CreditsTokenKind.CREDITS_BONUS_EXTRA, 0));
    }

    @Override
    public void enrichBroadcast(Intent intent)
    {
      intent.putExtra(CreditsTokenKind.CREDITS_BONUS_EXTRA, creditsBonus);
    }

  }

  /**
   * The request code of the purchase flow, whose activity result is handed to the billing processor.
   */
  private static final int PURCHASE_REQUEST_CODE = 1;

  private final GoogleV3BillingProcessor<HangmanOnPurchaseStateChangeListener.BillingPayload> billingProcessor = new GoogleV3BillingProcessor<HangmanOnPurchaseStateChangeListener.BillingPayload>("YOUR_BASE64_ENCODED_PUBLIC_KEY", MoreCreditsActivity.PURCHASE_REQUEST_CODE, false);

  private HangmanOnPurchaseStateChangeListener onPurchaseStateChangeListener;

  private int theme;

  private ViewGroup purchaseItems;

  private Button freeCredits;

  private Player player;

  private Player.CreditAnalytics creditAnalytics;

  @Override
  public void onRetrieveDisplayObjects()
  {
    setContentView(R.layout.more_credits);
    theme = getIntent().getIntExtra(BaseHangmanApplication.THEME, R.style.Theme_Dialog_Hangman);
    purchaseItems = findViewById(R.id.purchaseItems);
    freeCredits = findViewById(R.id.freeCredits);
    billingProcessor.initialize(this, getHandler(), getAggregate().getAnalyticsSender());
    onPurchaseStateChangeListener = new HangmanOnPurchaseStateChangeListener(getApplicationContext(), getAggregate().getAnalyticsSender());
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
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
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    final String[] itemIds = getResources().getStringArray(R.array.MoreCredits_purchaseItemIds);
    final String[] labels = getResources().getStringArray(R.array.MoreCredits_purchaseItemLabels);
    final String[] prices = getResources().getStringArray(R.array.MoreCredits_purchaseItemPrices);
    final int[] removesAds = getResources().getIntArray(R.array.MoreCredits_purchaseItemRemovesAds);
    final boolean forRemovingAds = getIntent().getBooleanExtra("forRemovingAds", false);
    for (int index = 0; index < itemIds.length; index++)
    {
      if (forRemovingAds == false || removesAds[index] == 1)
      {
        final Button item = (Button) getLayoutInflater().inflate(R.layout.more_credits_item, purchaseItems, false);
        item.setText(getString(R.string.MoreCredits_purchaseItem, labels[index], prices[index]));
        item.setTag(index);
        item.setOnClickListener(this);
        purchaseItems.addView(item);
      }
    }
    freeCredits.setOnClickListener(this);
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  public void onClick(View view)
  {
    if (view == freeCredits)
    {
      startActivity(new Intent(getApplicationContext(), RewardedActivity.class).putExtra(RewardedActivity.OPENING_CONTEXT, RewardedActivity.OpeningContext.MORE_LUDOS));
    }
    else
    {
      purchase((Integer) view.getTag());
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    billingProcessor.onActivityResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy()
  {
    billingProcessor.terminate(getApplicationContext());
    super.onDestroy();
  }

  /**
   * Buys the purchase item at the given index of {@code R.array.MoreCredits_purchaseItemIds}, and tells the player how the
   * purchase ended.
   */
  private void purchase(final int index)
  {
    final HangmanOnPurchaseStateChangeListener.BillingPayload billingPayload = new HangmanOnPurchaseStateChangeListener.BillingPayload(
        Float.parseFloat(getResources().getStringArray(R.array.MoreCredits_purchaseItemPrices)[index]),
        getResources().getIntArray(R.array.MoreCredits_purchaseItemCredits)[index],
        getResources().getIntArray(R.array.MoreCredits_purchaseItemRemovesAds)[index] == 1);
    final ProgressDialog progressDialog = new HangmanProgressDialog(this, theme);
    progressDialog.setMessage(getString(R.string.Store_dialogMessage_purchasingItem));
    progressDialog.setIndeterminate(true);
    progressDialog.show();
    billingProcessor.purchase(progressDialog, getResources().getStringArray(R.array.MoreCredits_purchaseItemIds)[index], billingPayload, new BillingProcessor.OnPurchasedListener<Purchase>()
    {

      public void onPurchased(Purchase purchase)
      {
        // The first item, whose ownership the splash screen checks, grants the unlimited hints and stays owned; the items
        // bringing credits are consumed, so that they may be bought again
        if (index == 0)
        {
          player.setHasUnlimitedHints();
          LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("unlimitedHintsAction"));
        }
        else if (billingPayload.credits > 0)
        {
          billingProcessor.consume(purchase);
        }
        onPurchaseStateChangeListener.onPurchaseValidated(player, creditAnalytics, billingPayload, false);
        showMessage(R.string.MoreCredits_dialogMessage_purchased);
      }

      public void onFailed(Purchase purchase)
      {
        showMessage(R.string.MoreCredits_dialogMessage_purchaseFailed);
      }

      public void onEndUserCancelled()
      {
        showMessage(R.string.MoreCredits_dialogMessage_purchaseCancelled);
      }

      public void onBillingUnvailable()
      {
        showMessage(R.string.MoreCredits_dialogMessage_billingUnavailable);
      }

    });
  }

  private void showMessage(int messageResourceId)
  {
    final HangmanAlertDialog dialog = new HangmanAlertDialog(this, theme);
    dialog.setMessage(getString(messageResourceId));
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
    dialog.show();
  }

}
