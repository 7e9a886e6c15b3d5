/*
 * Drives the app end to end through AppDriver and checks its ad traffic by the requests that the
 * network server records. asked(path) gives the parameters of each call to that path, and fields
 * such as installs, consents, campaigns and media hold or shape the server's state. One server
 * serves the whole class and is reset before each test, while the driver ends the app's process
 * after each test. Video tests move playback by hand: play() makes the position follow the looper
 * clock through seekTo, and playToTheEnd() finishes the video and fires its completion listener.
 */
package com.jaldario.hangman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.jaldario.hangman.servers.AdNetworkServer;
import com.jaldario.hangman.ws.HangmanServices;
import com.prilevio.activity.AdInterstitialActivity;
import com.prilevio.activity.AdRewardedVideoActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The app's ad SDK against the stand-in ad network (AdNetworkServer), from the launcher as a new user: the install and
 * the sessions, the consent, the interstitials and the rewarded videos.
 * The time rules of the SDK and of the ad interceptor read System.currentTimeMillis(), which Robolectric serves from its
 * clock only in the classes it instruments: those classes are instrumented here, and the clock is set a day after the
 * epoch before the app is created (hence the lazy application), as a device's clock is far from zero.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaldario.hangman.app.HangmanAdInterceptor", "com.prilevio.Prilevio", "com.prilevio.view.AbstractAdImpressionView"})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdsTest {

    // Shared by every test of the class: it is started once, and reset before each test because
    // tests change its campaigns, media and flags.
    private static AdNetworkServer network;

    @BeforeClass
    public static void startNetwork() throws Exception {
        network = AdNetworkServer.start();
    }

    @AfterClass
    public static void stopGivingTheAppId() {
        // The system property read as the app id is cleared once the class is done, so it does not
        // outlive these tests in the JVM.
        System.clearProperty("prilevio.appId");
    }

    @Rule
    public final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        network.reset();
        // One day is 86,400,000 ms; it is set before any launch, so the app's first timestamps
        // come from this clock and not from zero.
        SystemClock.setCurrentTimeMillis(Duration.ofDays(1).toMillis());
    }

    @Test
    public void theSdkReportsTheInstallAndTheSessionOnceAndKeepsTheInstall() {
        driver.launch();
        // The launch sends one install request, carrying the network's test app id and key, and
        // one session flagged as the first.
        List<Map<String, String>> installs = network.asked("/ads/tracking/add");
        assertEquals(1, installs.size());
        assertEquals(String.valueOf(AdNetworkServer.TEST_APP_ID), installs.get(0).get("aid"));
        assertEquals(AdNetworkServer.TEST_APP_KEY, installs.get(0).get("akey"));
        assertEquals(1, network.asked("/ads/tracking/session").size());
        assertEquals("1", network.asked("/ads/tracking/session").get(0).get("firstsession"));

        // A new process on the same files must reuse the install: there is no second add request,
        // the new session is flagged 0, and its usrid maps back in installs to the advuid of the
        // first install.
        driver.newProcess();
        driver.launch();
        assertEquals(1, network.asked("/ads/tracking/add").size());
        List<Map<String, String>> sessions = network.asked("/ads/tracking/session");
        assertEquals(2, sessions.size());
        assertEquals("0", sessions.get(1).get("firstsession"));
        assertEquals(installs.get(0).get("advuid"), network.installs.get(Long.parseLong(sessions.get(1).get("usrid"))));
    }

    @Test
    public void okOnTheGdprDialogSendsTheApprovalAgainAtTheNextStartWhenItFailed() {
        // With the consent service down, the approval is still sent with consent 1, but the
        // network stores nothing.
        network.consentServiceUp = false;
        driver.launch();
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", network.asked("/rest/v3/consent").get(0).get("consent"));
        assertTrue(network.consents.isEmpty());

        // At the next start the dialog does not come back; the approval is sent a second time and
        // stored as 1 under the usrid of that request.
        network.consentServiceUp = true;
        driver.newProcess();
        driver.launch();
        assertNull(AppDriver.dialog());
        assertEquals(2, network.asked("/rest/v3/consent").size());
        assertEquals(Integer.valueOf(1), network.consents.get(Long.parseLong(network.asked("/rest/v3/consent").get(1).get("usrid"))));
    }

    @Test
    public void anInterstitialShowsWhenTheAppComesBackAfterFiveMinutesAndCloseDismissesIt() throws Exception {
        driver.launch();
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        // no ad to offer when the app is launched again
        network.campaigns.clear();
        driver.newProcess();
        driver.launch();
        // The campaign exists only from the second launch on, so the image checked below belongs
        // to the interstitial shown on return.
        AdNetworkServer.Campaign campaign = network.addCampaign(3);

        // Six minutes away is more than the five minutes in the test's name, so coming back opens
        // the interstitial.
        assertTrue(driver.leaveFor(Duration.ofMinutes(6)) instanceof AdInterstitialActivity);
        ImageView image = driver.current().findViewById(com.prilevio.R.id.interstitial);
        ImageView frame = driver.current().findViewById(com.prilevio.R.id.frame);
        assertTrue(image.isShown() && frame.isShown());
        assertTrue(image.getDrawable() != null && frame.getDrawable() != null);
        assertEquals(1, network.asked("/media/" + campaign.image()).size());
        // The frame drawn around the image must be larger than the image both in width and in
        // height.
        assertTrue(frame.getLayoutParams().width > image.getLayoutParams().width && frame.getLayoutParams().height > image.getLayoutParams().height);
        // The impression pixel names the campaign and carries fromwebview at 0.
        assertTrue(network.asked("/pixel/impression").contains(Map.of("campaign", String.valueOf(campaign.id), "fromwebview", "0")));

        assertTrue(driver.click(com.prilevio.R.id.close) instanceof HomeActivity);
        // After Close, a one-minute absence does not even ask for campaigns: the request count
        // stays where it was.
        int requests = network.asked("/inter/ads/rest/v3/campaigns/").size();
        assertTrue(driver.leaveFor(Duration.ofMinutes(1)) instanceof HomeActivity);
        assertEquals(requests, network.asked("/inter/ads/rest/v3/campaigns/").size());
    }

    @Test
    public void leavingAGameShowsAnInterstitialWhoseClickOpensTheLinkAndClosesTheGameAndTheNextWaitsTenSeconds() throws Exception {
        GameTest.openLevels(driver);
        leaveAGame();
        assertTrue(driver.current() instanceof AdInterstitialActivity);
        assertEquals(1, network.asked("/pixel/impression").size());

        assertTrue(driver.click(com.prilevio.R.id.interstitial) instanceof GameSelectionActivity);
        // The click sends an intent without a component, which the driver keeps in outside; the
        // last such intent is the landing link, and the game is closed behind it.
        Intent link = driver.outside.get(driver.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(network.baseUrl + "/landing/1?os=15&placement=", link.getDataString());

        // The second leave comes within the ten seconds in the test's name: no interstitial shows,
        // and campaigns were asked for only once.
        leaveAGame();
        assertFalse(driver.current() instanceof AdInterstitialActivity);
        assertEquals(1, network.asked("/inter/ads/rest/v3/campaigns/").size());
    }

    @Test
    public void anInterstitialWhoseImageCannotBeLoadedClosesTheGameItFollows() throws Exception {
        GameTest.openLevels(driver);
        // Without the first campaign's image on the network, leaving the game goes straight back
        // to the game selection.
        network.media.remove(network.campaigns.get(0).image());
        leaveAGame();
        assertTrue(driver.current() instanceof GameSelectionActivity);
    }

    @Test
    public void aRewardedVideoCachedOnHomeCountsDownAndItsEndGivesFiveCredits() throws Exception {
        driver.launch();
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        // The first video campaign request carries ctypeid 12, the same value that addCampaign(12)
        // takes further down.
        assertEquals("12", network.asked("/video/ads/rest/v3/campaigns/").get(0).get("ctypeid"));
        // The video is cached in the files directory as LANDSCAPE.mp4, byte for byte equal to the
        // network's video-2.mp4, and its ending picture is fetched once.
        File video = new File(driver.application().getFilesDir(), "LANDSCAPE.mp4");
        assertArrayEquals(network.media.get("video-2.mp4"), Files.readAllBytes(video.toPath()));
        assertEquals(1, network.asked("/media/ending-2.png").size());
        int credits = credits();

        driver.click(R.id.moreCredits);
        assertTrue(driver.click(R.id.freeCredits) instanceof AdRewardedVideoActivity);
        assertEquals(video.getPath(), shadowOf(player()).getVideoPath());
        play(5);
        assertEquals("9", text(com.prilevio.R.id.counter));
        // Playing fires one impression pixel; the end then fires one completion pixel, shows the
        // ending picture and adds 5 credits.
        assertEquals(1, network.asked("/pixel/video-impression").size());
        playToTheEnd();
        assertEquals(1, network.asked("/pixel/video-complete").size());
        assertTrue(driver.current().findViewById(com.prilevio.R.id.endingPicture).isShown());
        assertEquals(credits + 5, credits());

        // Closing afterwards goes back to MoreCreditsActivity and grants nothing more.
        assertTrue(closeVideo() instanceof MoreCreditsActivity);
        assertEquals(credits + 5, credits());
    }

    @Test
    public void aVideoClosedBeforeItsEndGivesNothing() throws Exception {
        driver.launch();
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        int credits = credits();
        driver.click(R.id.moreCredits);
        driver.click(R.id.freeCredits);
        // Ten seconds of play, without the completion call, and closing grants nothing.
        play(10);
        assertTrue(closeVideo() instanceof MoreCreditsActivity);
        assertEquals(credits, credits());
    }

    @Test
    public void theDailyGiftVideoGivesFiveCreditsAndTheResurrectionVideoBringsTheScoreBack() throws Exception {
        GameTest.openLevels(driver);
        int credits = credits();
        // a game was played yesterday
        PreferenceManager.getDefaultSharedPreferences(driver.application()).edit()
                .putLong("lastStartedGameTimestamp", System.currentTimeMillis() - Duration.ofDays(1).toMillis()).commit();
        driver.click(R.id.play);
        assertTrue(driver.answer(AlertDialog.BUTTON_POSITIVE) instanceof AdRewardedVideoActivity);
        playToTheEnd();
        assertTrue(closeVideo() instanceof GameActivity);
        assertEquals("You got 5 credits.", AppDriver.dialogMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(credits + 5, credits());

        // A win gives a score and a loss sets it to 0; the video offered on Next brings the score
        // back and hides the lost block, and the credits do not change.
        GameTest.win(driver);
        String score = text(R.id.currentScore);
        credits = credits();
        GameTest.lose(driver);
        assertEquals("0", text(R.id.currentScore));
        driver.click(R.id.next);
        assertTrue(driver.answer(AlertDialog.BUTTON_POSITIVE) instanceof AdRewardedVideoActivity);
        playToTheEnd();
        assertTrue(closeVideo() instanceof GameActivity);
        assertEquals(score, text(R.id.currentScore));
        assertFalse(driver.current().findViewById(R.id.lostBlock).isShown());
        assertEquals(credits, credits());
    }

    @Test
    public void withoutAnOfferNoVideoShowsAndAVideoThatDoesNotStartSaysItCannotPlay() throws Exception {
        // With no campaign the launch asks once and caches nothing, so Free credits stays on
        // MoreCreditsActivity.
        network.campaigns.clear();
        driver.launch();
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, network.asked("/video/ads/rest/v3/campaigns/").size());
        int credits = credits();
        driver.click(R.id.moreCredits);
        assertTrue(driver.click(R.id.freeCredits) instanceof MoreCreditsActivity);

        network.addCampaign(12);
        driver.back();
        driver.click(R.id.moreCredits);
        assertTrue(driver.click(R.id.freeCredits) instanceof AdRewardedVideoActivity);
        // play() is never called, so the video is not prepared; after ten seconds the screen shows
        // the network's cannot-play message, and closing grants nothing.
        driver.waitFor(Duration.ofSeconds(10));
        assertEquals(AdNetworkServer.VIDEO_CANNOT_PLAY_MESSAGE, text(com.prilevio.R.id.errorCause));
        assertTrue(driver.current().findViewById(com.prilevio.R.id.errorCause).isShown());
        assertTrue(closeVideo() instanceof MoreCreditsActivity);
        assertEquals(credits, credits());
    }

    @Test
    public void aShownVideoAsksOnceForTheNextOne() throws Exception {
        openAVideo();
        // One request is sent at launch, and one more once a video shows.
        assertEquals(2, network.asked("/video/ads/rest/v3/campaigns/").size());
    }

    @Test
    public void aVideoWithoutADurationInItsVastPlaysOnAfterTenSeconds() throws Exception {
        // Without a duration, twelve seconds of play, which is past ten, still show no error.
        network.vastDuration = null;
        openAVideo();
        play(12);
        assertFalse(driver.current().findViewById(com.prilevio.R.id.errorCause).isShown());
    }

    @Test
    public void aVideoShorterThanTenSecondsEndsOnItsEndingPicture() throws Exception {
        // The 5-second video ends through its completion call; six seconds later the ending
        // picture shows and no error does.
        network.vastDuration = "00:00:05";
        openAVideo();
        play(5);
        video().getOnCompletionListener().onCompletion(null);
        driver.waitFor(Duration.ofSeconds(6));
        assertTrue(driver.current().findViewById(com.prilevio.R.id.endingPicture).isShown());
        assertFalse(driver.current().findViewById(com.prilevio.R.id.errorCause).isShown());
    }

    @Test
    public void aVideoClickedAfterItsEndLetsTheNextOneGiveItsCreditsToo() throws Exception {
        // Clicking the ending picture leads back to MoreCreditsActivity, and a second full video
        // adds 5 more credits, 10 in all.
        openAVideo();
        int credits = credits();
        playToTheEnd();
        assertTrue(driver.click(com.prilevio.R.id.endingPicture) instanceof MoreCreditsActivity);
        assertTrue(driver.click(R.id.freeCredits) instanceof AdRewardedVideoActivity);
        playToTheEnd();
        assertEquals(credits + 10, credits());
    }

    @Test
    public void aVideoTheNetworkCannotServeIsNotCachedAndNoVideoScreenOpens() throws Exception {
        // With its video missing on the network, no file is cached and Free credits opens no video
        // screen.
        network.media.remove("video-2.mp4");
        driver.launch();
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(driver.application().getFilesDir(), "LANDSCAPE.mp4").exists());
        driver.click(R.id.moreCredits);
        assertTrue(driver.click(R.id.freeCredits) instanceof MoreCreditsActivity);
    }

    @Test
    public void anIndentedVastIsCachedAndPlayedWithItsPixels() throws Exception {
        // A VAST laid out with indentation is still read: the video is cached and both pixels fire
        // once.
        network.indentedVast = true;
        openAVideo();
        File video = new File(driver.application().getFilesDir(), "LANDSCAPE.mp4");
        assertArrayEquals(network.media.get("video-2.mp4"), Files.readAllBytes(video.toPath()));
        playToTheEnd();
        assertEquals(1, network.asked("/pixel/video-impression").size());
        assertEquals(1, network.asked("/pixel/video-complete").size());
    }

    @Test
    public void aVideoOfAMinuteAndAHalfCountsDownFromItsWholeLength() throws Exception {
        network.vastDuration = "00:01:30";
        openAVideo();
        play(5);
        // The count starts from the 90 seconds of the VAST, so after 5 seconds of play it is still
        // in the eighties.
        assertEquals("84", text(com.prilevio.R.id.counter));
    }

    @Test
    public void theVideoAndItsEndingPictureKeepTheirWidthToHeightRatio() throws Exception {
        openAVideo();
        for (int id : new int[] {com.prilevio.R.id.videoContainer, com.prilevio.R.id.endingPicture}) {
            View view = driver.current().findViewById(id);
            // Width over height must be 16/9, about 1.778, within 0.02: 1920 by 1080 passes, while
            // 1920 by 1200 (1.6) fails.
            assertEquals(16 / 9.0, view.getWidth() / (double) view.getHeight(), 0.02);
        }
    }

    /** Launches the app as a new user, and opens a video for free credits. */
    private void openAVideo() {
        driver.launch();
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        driver.click(R.id.moreCredits);
        assertTrue(driver.click(R.id.freeCredits) instanceof AdRewardedVideoActivity);
    }

    private String text(int id) {
        return ((TextView) driver.current().findViewById(id)).getText().toString();
    }

    private static int credits() throws Exception {
        // Read from the services singleton, which the driver clears at each new process.
        return HangmanServices.getInstance().getPlayer("player").getCredits();
    }

    /** Plays a game of the first level, then leaves it with Back and OK. */
    private void leaveAGame() throws Exception {
        driver.click(R.id.play);
        GameTest.tap(driver, GameTest.missedLetter(GameTest.word(driver, GameTest.BUSINESSMAN)));
        driver.back();
        driver.answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** Closes the video screen, and waits for what comes after it. */
    private android.app.Activity closeVideo() {
        driver.click(com.prilevio.R.id.close);
        // One second lets the closing activity finish and the screen below come back before it is
        // returned.
        return driver.waitFor(Duration.ofSeconds(1));
    }

    private VideoView player() {
        return driver.current().findViewById(com.prilevio.R.id.rewardedVideoPlayer);
    }

    private ShadowVideoView video() {
        return shadowOf(player());
    }

    /** Plays the rest of the video, which then tells its end, and lets a second go by on the ending picture. */
    private void playToTheEnd() {
        // The seconds left are VIDEO_SECONDS less the position in whole seconds: after play(5) the
        // position is about 4,900 ms, 4,900 / 1000 gives 4, so VIDEO_SECONDS − 4 more seconds are
        // played.
        play(AdNetworkServer.VIDEO_SECONDS - player().getCurrentPosition() / 1000);
        // The shadow player never reaches an end by itself, so its completion listener is called
        // by hand, with no MediaPlayer.
        video().getOnCompletionListener().onCompletion(null);
        driver.waitFor(Duration.ofSeconds(1));
    }

    /**
     * Does what a real player would with the video of the screen: it is prepared on the first call, then its position
     * follows the clock for this many seconds.
     */
    private void play(int seconds) {
        // A position of 0 means the video is not prepared yet, so onPrepared runs, as a real
        // player would call it before starting.
        if (player().getCurrentPosition() == 0) {
            video().getOnPreparedListener().onPrepared(null);
        }
        int start = player().getCurrentPosition();
        long startTime = SystemClock.uptimeMillis();
        // The position follows the clock in 100 ms steps: for play(5) from 0, the last seekTo is
        // at 4,900 ms, and the final idle brings the elapsed time to 5,000, which ends the loop;
        // the long product keeps large counts from overflowing int.
        while (SystemClock.uptimeMillis() - startTime < seconds * 1000L) {
            player().seekTo(start + (int) (SystemClock.uptimeMillis() - startTime));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Lets the app handle whatever the moved clock set off.
        driver.rest();
    }
}
