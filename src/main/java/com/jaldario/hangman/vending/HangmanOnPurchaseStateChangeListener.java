/*
 * Applies in-app billing purchase-state changes to the Hangman player. The developer payload
 * string is decoded into a BillingPayload that names the credits and ad removal. A purchased state
 * credits the player and the credit analytics, while a cancelled or refunded state lowers the
 * analytics count; in both cases the player and analytics are saved, a credits token is broadcast
 * and analytics events are logged. The billing callback loads the player inside a guarded command,
 * while the longer overload lets callers pass their own player, choose synchronous saving and add
 * a follow-up runnable.
 */
package com.jaldario.hangman.vending;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.jaldario.hangman.Constants;
import com.jaldario.hangman.HangmanApplication;
import com.jaldario.hangman.MoreCreditsActivity;
import com.jaldario.hangman.app.HangmanAnalyticsSender;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanServices;
import com.android.vending.billing.Base64;
import com.android.vending.billing.Consts.PurchaseState;
import com.android.vending.billing.ResponseHandler;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public final class HangmanOnPurchaseStateChangeListener
    implements ResponseHandler.OnPurchaseStateChangeListener
{

  /**
   * This internal class is used to represent the {@link #onPurchaseStateChange(com.android.vending.billing.Consts.PurchaseState, String, int, long, String)}
   * {@code developerPayload} content, once it has been deserialized.
   */
  public final static class BillingPayload
      implements Serializable
  {

    /**
     * Fixed, so payloads written by toString keep deserializing while the class's fields stay
     * compatible.
     */
    private final static long serialVersionUID = 1L;

    /**
     * The amount the user had been asked to pay.
     */
    public final float currencyAmount;

    /**
     * The number of purchased credits.
     */
    public final int credits;

    /**
     * Tells whether ads should be removed.
     */
    public final boolean removeAds;

    /**
     * Converts the current instance to a string.
     *
     * @return the converted representation
     */
    @Override
    public String toString()
    {
      // Serializes this instance with Java object serialization and Base64-encodes the bytes,
      // which is the form fromString reads back; returns null if writing fails.
      try
      {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(this);
        objectOutputStream.close();
        return Base64.encode(byteArrayOutputStream.toByteArray());
      } catch (IOException exception)
      {
        if (log.isErrorEnabled())
        {
          log.error("Cannot serialize a '" + BillingPayload.class.getSimpleName() + "' instance", exception);
        }
        return null;
      }
    }

    /**
     * Tries to parse the input string. If it fails, returns a default value.
     *
     * @param string the serialized content
     * @return the {@link BillingPayload} instance or the default value in case of an error
     */
    public static BillingPayload fromString(String string)
    {
      try
      {
        final byte[] bytes = Base64.decode(string);
        // resolveClass and resolveProxyClass are overridden so the stream only yields
        // BillingPayload objects.
        final ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(bytes))
        {
          @Override
          protected Class<?> resolveClass(ObjectStreamClass description)
              throws IOException, ClassNotFoundException
          {
            // Any other class named in the stream throws InvalidClassException, which the catch
            // below turns into the default payload.
            if (BillingPayload.class.getName().equals(description.getName()) == false)
            {
              throw new InvalidClassException(description.getName(), "Unexpected class in the billing payload");
            }
            return super.resolveClass(description);
          }

          @Override
          protected Class<?> resolveProxyClass(String[] interfaces)
              throws IOException, ClassNotFoundException
          {
            // Dynamic proxies are refused outright.
            throw new InvalidClassException("Unexpected proxy class in the billing payload");
          }
        };
        final BillingPayload billingPayload = (BillingPayload) inputStream.readObject();
        inputStream.close();
        return billingPayload;
      } catch (Exception exception)
      {
        if (log.isErrorEnabled())
        {
          log.error("Cannot deserialize a '" + BillingPayload.class.getSimpleName() + "' instance", exception);
        }
      }
      // Fallback for null, malformed or foreign payloads: the amount is 0.5, with 10 credits and
      // ad removal only when Constants.CREDITS_DEVELOPMENT_MODE is set, and otherwise 0 credits
      // and no ad removal.
      return new BillingPayload(0.5F, Constants.CREDITS_DEVELOPMENT_MODE ? 10 : 0,
          Constants.CREDITS_DEVELOPMENT_MODE);
    }

    public BillingPayload(float currencyAmount, int credits, boolean removeAds)
    {
      this.currencyAmount = currencyAmount;
      this.credits = credits;
      this.removeAds = removeAds;
    }

  }

  /**
   * The preference key telling whether the user has not made any in-app purchase yet.
   */
  public final static String STORE_NEW_IN_APP_CREDITS_PURCHASED_PREFERENCES_KEY = "storeNewInAppCreditsPurchasedPreferencesKey";
  /**
   * Static, so BillingPayload's static and instance methods can log through it as well.
   */
  private final static Logger log = LoggerFactory.getInstance(HangmanOnPurchaseStateChangeListener.class);
  private final Context context;
  private HangmanAnalyticsSender analyticsSender;

  public HangmanOnPurchaseStateChangeListener(Context context, HangmanAnalyticsSender analyticsSender)
  {
    this.context = context;
    this.analyticsSender = analyticsSender;
  }

  /**
   * Billing callback; quantity is only logged, and the credits granted come from the payload
   * instead.
   */
  public void onPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity, final long purchaseTime,
                                    final String developerPayload)
  {
    if (log.isInfoEnabled())
    {
      log.info("Received a purchase state change '" + purchaseState + "' for the item with id '" + itemId + "', for quantity " + quantity + ", purchased at "
          + new Date(purchaseTime).toString() + " with the payload '" + developerPayload + "'");
    }
    // All the work, including the player lookup, is handed to SmartCommands as a guarded command.
    SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(context)
    {
      @Override
      protected void runGuarded()
          throws Exception
      {
        final Player player = HangmanServices.getInstance().getPlayer("player");
        final Player.CreditAnalytics creditAnalytics = HangmanServices.getInstance().getCreditAnalytics(player.id);
        // Passes true because this code already runs inside a SmartCommands command, so the saves
        // happen here instead of queuing another command.
        onPurchaseStateChange(purchaseState, itemId, purchaseTime, developerPayload, player, creditAnalytics, true, null);
      }
    });
  }

  public void onPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final long purchaseTime, final String developerPayload,
                                    final Player player, final Player.CreditAnalytics creditAnalytics, boolean synchronous, Runnable postRunnable)
  {
    // Never null, because a bad payload yields the default instance.
    final BillingPayload billingPayload = BillingPayload.fromString(developerPayload);
    // A payload with no positive credits, such as the default returned for an undecodable payload
    // outside development mode, is reported as a PurchaseError event, but the state is still
    // handled below.
    if (billingPayload.credits <= 0)
    {
      Bundle param = new Bundle();
      param.putString("purchaseState", purchaseState.name());
      param.putString("itemId", itemId);
      param.putLong("purchaseTime", purchaseTime);
      analyticsSender.logEvent(context, "PurchaseError", param);
    }
    // States other than purchased, cancelled or refunded change nothing, though postRunnable still
    // runs.
    if (purchaseState == PurchaseState.PURCHASED)
    {
      onPurchaseValidated(player, creditAnalytics, billingPayload, synchronous);
    }
    else if (purchaseState == PurchaseState.CANCELED || purchaseState == PurchaseState.REFUNDED)
    {
      // The purchase has been canceled or refunded, the credits are withdrawn from the analytics
      creditAnalytics.onCreditPurchased(-billingPayload.credits);
      updateCreditsAndNotify(billingPayload, player, creditAnalytics, synchronous);
      // The event name is built from the credit count, so 20 credits gives "20CreditsRefunded".
      analyticsSender.logEvent(context, Integer.toString(billingPayload.credits) + "CreditsRefunded", null);
    }
    // Runs last, after the state has been applied; when synchronous is false the saves were handed
    // to SmartCommands rather than done here.
    if (postRunnable != null)
    {
      postRunnable.run();
    }
  }

  /**
   * Grants the payload credits to both the analytics and the player, passes removeAds to
   * purchaseCredits, then saves and logs a per-amount event such as "Store10CreditsPurchased" plus
   * a generic one.
   */
  public void onPurchaseValidated(final Player player, final Player.CreditAnalytics creditAnalytics, final BillingPayload billingPayload, final boolean synchronous)
  {
    creditAnalytics.onCreditPurchased(billingPayload.credits);
    player.purchaseCredits(billingPayload.credits, billingPayload.removeAds, null);
    updateCreditsAndNotify(billingPayload, player, creditAnalytics, synchronous);
    analyticsSender.logEvent(context, "Store" + Integer.toString(billingPayload.credits) + "CreditsPurchased", null);
    analyticsSender.logEvent(context, "StoreInAppCreditsPurchased", null);
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // The flag defaults to true when absent, so the first validated purchase on the device logs
    // StoreNewInAppBuyer and clears the flag, and later purchases skip that event.
    if (sharedPreferences.getBoolean(STORE_NEW_IN_APP_CREDITS_PURCHASED_PREFERENCES_KEY, true) == true)
    {
      analyticsSender.logEvent(context, "StoreNewInAppBuyer", null);
      sharedPreferences.edit().putBoolean(STORE_NEW_IN_APP_CREDITS_PURCHASED_PREFERENCES_KEY, false).apply();
    }
  }

  /**
   * Broadcasts a token carrying the payload's credit count, then saves the player and the credit
   * analytics either on the calling thread or through SmartCommands.
   */
  private void updateCreditsAndNotify(final BillingPayload billingPayload, final Player player, final Player.CreditAnalytics creditAnalytics,
      final boolean synchronous)
  {
    // The token is built from the payload's credit count, which is positive for refunds too.
    HangmanApplication.getTokenKeeper().rememberTokenAndBroadcast(new MoreCreditsActivity.CreditsTokenKind(billingPayload.credits));
    final SmartCommands.GuardedCommand<Context> runnable = new SmartCommands.GuardedCommand<Context>(context)
    {
      @Override
      protected void runGuarded() throws Exception
      {
        HangmanServices.getInstance().savePlayer(player);
        HangmanServices.getInstance().saveCreditAnalytics(creditAnalytics);
      }
    };
    // When true, the saves run here and finish before this method returns.
    if (synchronous == true)
    {
      runnable.run();
    }
    else
    {
      SmartCommands.execute(runnable);
    }
  }

}
