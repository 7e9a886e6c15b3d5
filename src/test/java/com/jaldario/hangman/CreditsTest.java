/*
 * Drives the app through the AppDriver rule to check how credits are earned and spent: buying a
 * theme in the store, buying credit packs, unlimited hints and ad removal on the more-credits
 * screen, and the splash granting hints for an item already owned. Views are reached by id or by
 * their shown text through viewWithText, which searches the window depth-first. Purchases only
 * succeed after a test sets the static PlayStoreStandIn.paid flag. Each test ends by reading the
 * player back with savedPlayer, which must come after every UI check because it ends the test's
 * use of the app.
 */
package com.jaldario.hangman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreStandIn;
import com.jaldario.hangman.bo.HangmanLevel;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanServices;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Credits: the store, the more-credits screen with its in-app purchases (unpaid, unless a test sets the Play Store
 * stand-in to paid), and the splash's ownership check of the first purchase item.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreditsTest {

    /**
     * Each test launches and drives the app through this rule's AppDriver.
     */
    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void theStoreSellsThemesAndLevelsForCreditsAndSendsThePlayerShortOfCreditsToMoreCreditsAndTheBadgeShowsEachChange() throws Exception {
        driver.launchAndAcceptPrivacy();
        driver.click(R.id.store);
        List<String> texts = driver.texts();
        assertTrue(texts.toString(), texts.contains("Extra themes") && texts.contains("Unlock levels"));

        // a new user has 20 credits, the theme costs 30
        driver.click((View) viewWithText("Get the theme").getParent());
        // The clicked text sits in a row whose parent is the clickable view, which is why the
        // parent is clicked.
        assertEquals("Pirates", text(R.id.title));
        assertEquals(driver.application().getString(R.string.Store_getThemeExplanation), text(R.id.description));
        assertEquals("Buy for 30 credits", text(R.id.purchase));
        // The player has 20 credits and the theme costs 30, so the purchase button opens
        // MoreCreditsActivity rather than a confirmation; click returns the activity now shown.
        assertEquals(MoreCreditsActivity.class, driver.click(R.id.purchase).getClass());
        driver.back();
        assertEquals(MoreCreditsActivity.class, driver.click(R.id.freeCredits).getClass());

        // The flag must be set before the item is clicked. Then 20 + 50 = 70 credits appear back
        // in the store, and the creditsBonus badge shows the +50 gained.
        PlayStoreStandIn.paid = true;
        driver.click(viewWithText("50 credits: 0.99 €"));
        driver.answer(DialogInterface.BUTTON_POSITIVE);
        // The store opened the more-credits screen, so back returns to StoreActivity.
        assertEquals(StoreActivity.class, driver.back().getClass());
        assertTrue(driver.texts().contains("70 credits"));
        assertEquals("+50", text(R.id.creditsBonus));

        driver.click((View) viewWithText("Get the theme").getParent());
        driver.click(R.id.purchase);
        // Credits only change once the confirmation is answered positively: 70 - 30 = 40, after
        // which the theme row is disabled.
        driver.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(driver.texts().contains("40 credits"));
        assertFalse(((View) viewWithText("Get the theme").getParent()).isEnabled());
        Player player = savedPlayer();
        assertEquals(40, player.getCredits());
        // The pirate theme is the first extra level of the Default package; the purchase unlocks
        // it in the player's language for that package.
        HangmanLevel pirate = HangmanServices.getInstance().getExtraLevels(HangmanLevel.LevelsPackage.Default).get(0);
        assertTrue(player.isUnlocked(HangmanLevel.LevelsPackage.Default, player.getLanguage(HangmanLevel.LevelsPackage.Default), pirate.level));
    }

    @Test
    public void moreCreditsListsTheItemsAndOnlyAPaidPurchaseBringsCreditsHintsOrNoAds() throws Exception {
        driver.launchAndAcceptPrivacy();
        driver.click(R.id.moreCredits);
        ViewGroup items = driver.current().findViewById(R.id.purchaseItems);
        String[] labels = driver.application().getResources().getStringArray(R.array.MoreCredits_purchaseItemLabels);
        // There is one row per label, in the same order, and each row's text starts with its
        // label.
        assertEquals(labels.length, items.getChildCount());
        for (int index = 0; index < labels.length; index++) {
            assertTrue(((TextView) items.getChildAt(index)).getText().toString().startsWith(labels[index]));
        }

        // unpaid, as in the app: nothing is added
        driver.click(viewWithText("50 credits: 0.99 €"));
        // Unpaid, the dialog reports a cancelled purchase, and the player keeps 20 credits and
        // gets no hints.
        assertEquals(driver.application().getString(R.string.MoreCredits_dialogMessage_purchaseCancelled), AppDriver.dialogMessage());
        driver.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(20, HangmanServices.getInstance().getPlayer("player").getCredits());
        assertFalse(HangmanServices.getInstance().getPlayer("player").hasUnlimitedHints());

        // paid: a pack is consumed, so it may be bought again; the hints stay owned
        PlayStoreStandIn.paid = true;
        driver.click(viewWithText("50 credits: 0.99 €"));
        assertEquals(driver.application().getString(R.string.MoreCredits_dialogMessage_purchased), AppDriver.dialogMessage());
        driver.answer(DialogInterface.BUTTON_POSITIVE);
        // Buying the same pack a second time also succeeds: 20 + 50 + 50 = 120 credits.
        driver.click(viewWithText("50 credits: 0.99 €"));
        driver.answer(DialogInterface.BUTTON_POSITIVE);
        driver.click(viewWithText("Unlimited hints: 1.99 €"));
        driver.answer(DialogInterface.BUTTON_POSITIVE);
        // This screen was opened from Home, so back returns there.
        assertEquals(HomeActivity.class, driver.back().getClass());
        assertTrue(driver.texts().toString(), driver.texts().contains("120 credits"));

        // the "remove ads" entry of Home offers only the ad removal
        driver.click(R.id.removeAds);
        // Home's remove-ads entry asks first; the positive answer opens the purchase list with a
        // single item.
        driver.answer(DialogInterface.BUTTON_POSITIVE);
        items = driver.current().findViewById(R.id.purchaseItems);
        assertEquals(1, items.getChildCount());
        driver.click(items.getChildAt(0));
        driver.answer(DialogInterface.BUTTON_POSITIVE);
        driver.back();
        assertFalse(driver.current().findViewById(R.id.removeAdsBlock).isShown());

        Player player = savedPlayer();
        // The hints and ad-removal purchases leave the 120 credits untouched.
        assertEquals(120, player.getCredits());
        assertTrue(player.hasUnlimitedHints());
        assertFalse(player.isDisplayAd());
    }

    @Test
    public void theSplashGrantsUnlimitedHintsWhenTheFirstItemIsOwned() throws Exception {
        // bought and paid on an earlier install
        PlayStoreStandIn.paid = true;
        // The first id in MoreCredits_purchaseItemIds is marked as owned before launch, so the
        // splash's check finds it and grants unlimited hints.
        PlayStoreStandIn.setOwned(driver.application(), driver.application().getResources().getStringArray(R.array.MoreCredits_purchaseItemIds)[0], true);
        driver.launch();
        assertTrue(savedPlayer().hasUnlimitedHints());
    }

    private String text(int id) {
        return ((TextView) driver.current().findViewById(id)).getText().toString();
    }

    /**
     * Throws with the current screen's description, so a failure shows what was on screen instead.
     */
    private View viewWithText(String text) {
        View view = find(driver.current().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No view shows '" + text + "' in " + driver.screen());
        }
        return view;
    }

    /**
     * A pre-order depth-first search for an exact text match, returning the first match in child
     * order, or null if none is found.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The player as saved: read back by a new HangmanServices, as a new process would. Ends the test's use of the app. */
    private Player savedPlayer() throws Exception {
        driver.rest();
        // Clearing the private static instance field makes getInstance build a new
        // HangmanServices, which must read the player back from what was saved.
        Field instance = HangmanServices.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return HangmanServices.getInstance().getPlayer("player");
    }
}
