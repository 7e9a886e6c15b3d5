/*
 * Drives Settings and About through AppDriver and checks what they change off screen. It checks
 * the messaging topics kept in a private preferences file and the Play Games flag in the default
 * preferences. It also checks the player's record in the Firebase Realtime Database and signing in
 * as connectivity changes. Helpers read texts from the current activity or from the page that the
 * item pager actually shows. record() turns the database's asynchronous single read into a return
 * value by letting the driver run pending work before reading what the listener stored.
 */
package com.jaldario.hangman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jaldario.hangman.bo.HangmanLevel.LevelsPackage;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanServices;
import com.talvovel.droid4me.ws.WebServiceCaller;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings (notifications, Google Play Games, GDPR), About, and what goes on behind them: the messaging topics, the
 * player's Firebase record and the connectivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{

  @Rule
  public final AppDriver driver = new AppDriver();

  private String text(int id)
  {
    return ((TextView) driver.current().findViewById(id)).getText().toString();
  }

  /**
   * The page of the item pager that the screen shows.
   */
  private View shownPage()
  {
    // A ViewPager keeps neighbouring pages as children, so a lookup on the whole activity could
    // hit an off-screen page. The shown page is the child whose left edge equals the pager's
    // scroll offset, for example left 2160 when scrollX is 2160.
    final ViewPager pager = driver.current().findViewById(R.id.itemPager);
    for (int index = 0; index < pager.getChildCount(); index++)
    {
      if (pager.getChildAt(index).getLeft() == pager.getScrollX())
      {
        return pager.getChildAt(index);
      }
    }
    // Throwing here makes a wrong page state fail with a clear message rather than a
    // NullPointerException later.
    throw new AssertionError("No page is shown");
  }

  private String shown(int id)
  {
    return ((TextView) shownPage().findViewById(id)).getText().toString();
  }

  private SharedPreferences preferences()
  {
    return PreferenceManager.getDefaultSharedPreferences(driver.application());
  }

  /**
   * The messaging topics that the installation is subscribed to.
   */
  private Set<String> topics()
  {
    // The result is null when no topic set is stored, for instance right after the file is
    // cleared.
    return driver.application().getSharedPreferences("firebaseMessagingStandIn", Context.MODE_PRIVATE).getStringSet("topics", null);
  }

  /**
   * What the Firebase database holds at this path.
   */
  private Map<?, ?> record(String path)
  {
    // The anonymous listener can only capture effectively final locals, so it hands its value back
    // through this list.
    final List<Object> values = new ArrayList<>();
    FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener()
    {
      @Override
      public void onDataChange(DataSnapshot snapshot)
      {
        values.add(snapshot.getValue());
      }

      @Override
      public void onCancelled(DatabaseError error)
      {
      }
    });
    // Running pending work makes the callback fire before get(0) reads the list. If the read is
    // cancelled, the list stays empty and get(0) throws, failing the test.
    driver.rest();
    // An object node comes back as a Map whose whole numbers are Longs, which is why the tests
    // compare with 20L.
    return (Map<?, ?>) values.get(0);
  }

  private Player savedPlayer()
      throws Exception
  {
    return HangmanServices.getInstance().getPlayer("player");
  }

  @Test
  public void notificationsAreTurnedOffAfterConfirmationAndOnAgainAndTheirTopicsAreSetAgainAtEachStart()
  {
    driver.launchAndAcceptPrivacy();
    // The first start subscribes to the six notification types, plus the "en" language topic and
    // the "android" topic.
    assertEquals(new HashSet<>(Arrays.asList("information", "newcontent", "freecredits", "discount", "polls", "wordoftheday", "en", "android")), topics());

    driver.click(R.id.settings);
    assertEquals("Notifications", text(R.id.category));
    final List<String> titles = new ArrayList<>(Collections.singletonList(shown(R.id.title)));
    // nextItem stays visible until the last page, so the loop collects every title in pager order
    // and ends on Word of the day.
    while (driver.current().findViewById(R.id.nextItem).getVisibility() == View.VISIBLE)
    {
      driver.click(R.id.nextItem);
      titles.add(shown(R.id.title));
    }
    assertEquals(Arrays.asList("News", "New content", "Free credits", "Discounts", "Polls", "Word of the day"), titles);

    // The button belongs to the page now shown, Word of the day, so it controls the "wordoftheday"
    // topic.
    final Button button = shownPage().findViewById(R.id.button);
    assertEquals("Turn off", button.getText().toString());
    driver.click(button);
    assertEquals("Turn off these notifications?", ((TextView) AppDriver.dialog().findViewById(android.R.id.message)).getText().toString());
    // Declining the confirmation leaves the label, the preference and the subscription unchanged.
    driver.answer(AlertDialog.BUTTON_NEGATIVE);
    assertEquals("Turn off", button.getText().toString());
    assertTrue(topics().contains("wordoftheday"));

    driver.click(button);
    driver.answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Turn on", button.getText().toString());
    assertFalse(preferences().getBoolean("notificationType.WordOfTheDay", true));
    assertFalse(topics().contains("wordoftheday"));

    // Turning a type back on needs no confirmation, so no dialog is expected.
    driver.click(button);
    assertNull(AppDriver.dialog());
    assertEquals("Turn off", button.getText().toString());
    assertTrue(preferences().getBoolean("notificationType.WordOfTheDay", false));
    assertTrue(topics().contains("wordoftheday"));

    driver.click(button);
    // The type is turned off again before the restart, which shows that a disabled type stays out
    // of the topics.
    driver.answer(AlertDialog.BUTTON_POSITIVE);

    // The subscriptions are lost (a new messaging token, for instance), and the device now speaks French: the next
    // start subscribes again to what the settings say, in the device's language.
    driver.application().getSharedPreferences("firebaseMessagingStandIn", Context.MODE_PRIVATE).edit().clear().commit();
    final Locale locale = Locale.getDefault();
    try
    {
      RuntimeEnvironment.setQualifiers("fr");
      Locale.setDefault(Locale.FRANCE);
      driver.newProcess();
      driver.launch();
      // Under the French locale, "fr" replaces "en", and "wordoftheday" stays out because it was
      // last turned off.
      assertEquals(new HashSet<>(Arrays.asList("information", "newcontent", "freecredits", "discount", "polls", "fr", "android")), topics());
    }
    finally
    {
      // The default locale is JVM-wide, so it is restored even when an assertion fails.
      Locale.setDefault(locale);
    }
  }

  @Test
  public void playGamesIsConnectedAndDisconnectedFromItsButton()
  {
    driver.launchAndAcceptPrivacy();
    driver.click(R.id.settings);
    driver.click(R.id.nextCategory);
    assertEquals("Sharing", text(R.id.category));
    assertEquals("Google Play Games", shown(R.id.title));
    final Button button = shownPage().findViewById(R.id.button);
    assertEquals("Sign in", button.getText().toString());

    // Signing in keeps SettingsActivity in front; the result is reported by a toast and by the
    // label flipping to Sign out.
    driver.click(button);
    assertTrue(driver.current() instanceof SettingsActivity);
    assertEquals("Signed in to Google Play Games", ShadowToast.getTextOfLatestToast());
    assertEquals("Sign out", button.getText().toString());
    // The sign-in state is read from the default preferences that the settings screen writes.
    assertTrue(SettingsActivity.isSignedInToGooglePlayGameServices(preferences()));

    driver.click(button);
    assertEquals("Signed out of Google Play Games", ShadowToast.getTextOfLatestToast());
    assertEquals("Sign in", button.getText().toString());
    assertFalse(SettingsActivity.isSignedInToGooglePlayGameServices(preferences()));
  }

  @Test
  public void theGdprPageShowsItsTextAndItsButton()
  {
    driver.launchAndAcceptPrivacy();
    driver.click(R.id.settings);
    driver.click(R.id.nextCategory);
    driver.click(R.id.nextCategory);
    assertEquals("Privacy", text(R.id.category));
    // Privacy is the last category and has a single item, so both next arrows are hidden.
    assertEquals(View.INVISIBLE, driver.current().findViewById(R.id.nextCategory).getVisibility());
    assertEquals(View.INVISIBLE, driver.current().findViewById(R.id.nextItem).getVisibility());
    assertEquals("SettingsActivity [Settings, 20 credits, <, Privacy, Choose whether the game may use your data for ads., Update]", driver.screen());

    driver.click(shownPage().findViewById(R.id.button));
    assertNull(AppDriver.dialog());
    // Update opens no dialog in this setup and leaves the screen as it was.
    assertEquals("SettingsActivity [Settings, 20 credits, <, Privacy, Choose whether the game may use your data for ads., Update]", driver.screen());
  }

  @Test
  public void aboutShowsTheApplicationNameAndVersion()
  {
    driver.launchAndAcceptPrivacy();
    driver.click(R.id.about);
    assertEquals("AboutActivity [Hangman Christmas, Version 1.0]", driver.screen());
    assertTrue(driver.back() instanceof HomeActivity);
  }

  @Test
  public void playerIsSavedInFirebaseAndTakesTheChangesMadeThere()
      throws Exception
  {
    driver.launchAndAcceptPrivacy();
    // The player's record is stored under the user id of the current Firebase Auth user.
    final String path = "users/" + FirebaseAuth.getInstance().getCurrentUser().getUid();
    final Map<?, ?> user = record(path);
    assertEquals(20L, user.get("credits"));
    assertEquals(true, user.get("displayAd"));
    assertEquals("en", user.get("language"));

    // Another device of the same user changes the record.
    final DatabaseReference reference = FirebaseDatabase.getInstance().getReference(path);
    // These writes go to the same path the app listens to, as another device would. The rest()
    // call lets the app apply them to the saved player.
    reference.child("credits").setValue(75);
    reference.child("displayAd").setValue(false);
    reference.child("language").setValue("fr");
    final Map<String, Object> level = new HashMap<>();
    level.put("game", "");
    level.put("language", "fr");
    level.put("level", 1);
    reference.child("purchasedlevels").setValue(Collections.singletonList(level));
    driver.rest();

    final Player player = savedPlayer();
    assertEquals(75, player.getCredits());
    assertFalse(player.isDisplayAd());
    // The record's "fr" maps to the player's "french" language.
    assertEquals("french", player.getLanguage(LevelsPackage.Default));
    // A purchased level with an empty game maps to the default package, so French level 1 becomes
    // unlocked.
    assertTrue(player.isUnlocked(LevelsPackage.Default, "french", 1));
  }

  @Test
  public void aPlayerWhoStartedOfflineIsSignedInWhenTheNetworkComesBackAndItsLossIsPassedOn()
      throws Exception
  {
    final ConnectivityManager connectivityManager = (ConnectivityManager) driver.application().getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo network = connectivityManager.getActiveNetworkInfo();
    // With no active network, a fresh process starts without signing in to Firebase.
    shadowOf(connectivityManager).setActiveNetworkInfo(null);
    driver.newProcess();
    driver.launchAndAcceptPrivacy();
    assertNull(FirebaseAuth.getInstance().getCurrentUser());

    shadowOf(connectivityManager).setActiveNetworkInfo(network);
    // The broadcast tells the app that the network changed; rest() lets it sign in and create the
    // record, with 20 credits and a creation date.
    driver.application().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    driver.rest();
    final Map<?, ?> user = record("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
    assertEquals(20L, user.get("credits"));
    assertTrue(user.containsKey("creationdate"));

    shadowOf(connectivityManager).setActiveNetworkInfo(null);
    driver.application().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    driver.rest();
    // Losing the network again reaches the service caller and clears its connected flag.
    assertFalse(isConnected());
  }

  private static boolean isConnected()
      throws Exception
  {
    // getDeclaredMethod only finds methods declared on that very class, so the lookup uses
    // WebServiceCaller. setAccessible allows the call, and invoke works on the HangmanServices
    // instance.
    final Method isConnected = WebServiceCaller.class.getDeclaredMethod("isConnected");
    isConnected.setAccessible(true);
    return (Boolean) isConnected.invoke(HangmanServices.getInstance());
  }

}
