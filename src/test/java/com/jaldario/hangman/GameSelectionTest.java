/*
 * Checks the classic level-selection screen, reached through GameTest.openLevels and walked page
 * by page with the previous and next buttons. GameTest's static helpers play and leave games, read
 * credits and check words. page reads the texts of the pager child currently scrolled into view.
 * assertBackground inspects the second layer of the root view's background to tell the level's
 * scene apart from its locked or open state.
 */
package com.jaldario.hangman;

import static com.jaldario.hangman.GameTest.credits;
import static com.jaldario.hangman.GameTest.leave;
import static com.jaldario.hangman.GameTest.openLevels;
import static com.jaldario.hangman.GameTest.text;
import static com.jaldario.hangman.GameTest.win;
import static com.jaldario.hangman.GameTest.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldario.hangman.bo.HangmanLevel.LevelsPackage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import androidx.viewpager.widget.ViewPager;

/**
 * The level selection of the classic levels, reached from Home as a new user does.
 */
@RunWith(RobolectricTestRunner.class)
public class GameSelectionTest {

    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void thePagerShowsTheExtraThenTheDefaultLevelsOnTheirThemeLockedOnesGreyed() throws Exception {
        openLevels(driver);
        // Five pages: the extra level first, then the default levels.
        assertEquals(5, ((ViewPager) driver.current().findViewById(R.id.viewPager)).getAdapter().getCount());
        // The pager opens on Level 1 rather than on the extra level at index 0, which is why
        // previous reaches the extra level and then hides itself.
        assertEquals("[Level 1, BUSINESS: Short words (1 to 4 letters), Best score: 0]", page().toString());
        assertBackground(R.drawable.businessman_background, true);

        driver.click(R.id.previous);
        assertEquals("[Extra level, PIRATES: All words (1 to 8 letters), Best score: 0]", page().toString());
        assertBackground(R.drawable.pirate_background, false);
        assertEquals(View.INVISIBLE, driver.current().findViewById(R.id.previous).getVisibility());

        driver.click(R.id.next);
        driver.click(R.id.next);
        // Two steps from the extra page go to Level 1 and then to Level 2.
        assertEquals("[Level 2, ANIMALS: Medium words (5 or 6 letters), Best score: 0]", page().toString());
        assertBackground(R.drawable.animals_background, false);
    }

    @Test
    public void lockedLevelsOpenForCreditsWhenThePreviousOneIsOpen() throws Exception {
        openLevels(driver);
        driver.click(R.id.next);
        driver.click(R.id.next);
        driver.click(R.id.play);
        // Two steps from Level 1 land on Level 3, whose previous level has no score, so play only
        // shows a toast and the screen stays.
        assertEquals("Score 250 points on level 2 to open this level.", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.current() instanceof GameSelectionActivity);

        // three words found without a miss: 81 points and 6 credits
        driver.click(R.id.previous);
        // Two steps back return to Level 1.
        driver.click(R.id.previous);
        driver.click(R.id.play);
        win(driver);
        win(driver);
        win(driver);
        leave(driver);
        assertEquals("[Level 1, BUSINESS: Short words (1 to 4 letters), Best score: 81]", page().toString());

        driver.click(R.id.next);
        driver.click(R.id.play);
        // Level 1's best score of 81 is below 100, so Level 2 is offered for credits: 20 + 6 = 26
        // credits, minus 19, leaves 7.
        assertEquals("This level opens at 100 points on level 1. Unlock it now for 19 credits?", AppDriver.dialogMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("7 credits", credits(driver));
        assertEquals("-19", text(driver, R.id.creditsBonus));
        assertEquals(7, GameTest.player().getCredits());
        assertEquals(View.INVISIBLE, driver.current().findViewById(R.id.locked).getVisibility());
        assertEquals("[Level 2, ANIMALS: Medium words (5 or 6 letters), Best score: 0]", page().toString());
        driver.click(R.id.play);
        assertEquals("2", text(driver, R.id.level));
        word(driver, "english_animals");

        // 7 credits do not pay for the extra level
        leave(driver);
        // Two steps back from Level 2 reach the extra level, which costs 30; with 7 credits,
        // accepting opens MoreCreditsActivity and nothing is charged.
        driver.click(R.id.previous);
        driver.click(R.id.previous);
        driver.click(R.id.play);
        assertEquals("Get this level for 30 credits?", AppDriver.dialogMessage());
        assertTrue(driver.answer(AlertDialog.BUTTON_POSITIVE) instanceof MoreCreditsActivity);
        assertEquals(7, GameTest.player().getCredits());
    }

    @Test
    public void theLanguageChosenGivesItsFlagAndItsWords() throws Exception {
        openLevels(driver);
        assertEquals(R.drawable.ic_english, icon(R.id.language));
        driver.click(R.id.language);
        // The language choices are the first ListView found in the dialog's view tree, with
        // Français at position 1.
        ListView languages = list(AppDriver.dialog().getWindow().getDecorView());
        assertEquals("Français", ((TextView) languages.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        // The driver is rested after the click so that the dialog closes and the choice is applied
        // before the checks.
        driver.rest();
        assertNull(AppDriver.dialog());
        assertEquals(R.drawable.ic_french, icon(R.id.language));
        // The language is stored per levels package.
        assertEquals("french", GameTest.player().getLanguage(LevelsPackage.Default));

        driver.click(R.id.play);
        // Level 1 is the business theme, so the game shows FR and takes its word from the
        // french_businessman list.
        assertEquals("FR", text(driver, R.id.language));
        word(driver, "french_businessman");
    }

    /** The texts of the page shown. */
    private List<String> page() {
        ViewPager pager = driver.current().findViewById(R.id.viewPager);
        for (int index = 0; index < pager.getChildCount(); index++) {
            View page = pager.getChildAt(index);
            // The page on screen is the child whose left edge equals the pager's scroll offset;
            // the other pages kept by the pager lie outside it.
            if (page.getLeft() == pager.getScrollX()) {
                List<String> texts = new ArrayList<>();
                for (int id : new int[] { R.id.level, R.id.wordsLength, R.id.score }) {
                    texts.add(((TextView) page.findViewById(id)).getText().toString());
                }
                return texts;
            }
        }
        throw new AssertionError("No page shown");
    }

    /** The background the screen fades to is the level's scene, greyed with the lock shown when the level is locked. */
    private void assertBackground(int scene, boolean open) {
        // Layer 1 of the root background holds the scene; a locked level greys it with a color
        // filter, so an open level is one without a filter.
        Drawable background = ((LayerDrawable) driver.current().findViewById(R.id.rootView).getBackground()).getDrawable(1);
        assertEquals(scene, shadowOf(background).getCreatedFromResId());
        assertEquals(open, background.getColorFilter() == null);
        assertEquals(open ? View.INVISIBLE : View.VISIBLE, driver.current().findViewById(R.id.locked).getVisibility());
    }

    private int icon(int id) {
        // Returns the resource id the image's drawable was loaded from, as recorded by
        // Robolectric.
        return shadowOf(((ImageView) driver.current().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A depth-first search returning the first ListView found, or null; the loop condition stops
     * at views that are not ViewGroups.
     */
    static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            ListView list = list(((ViewGroup) view).getChildAt(index));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
