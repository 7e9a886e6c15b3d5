package com.jaldario.hangman;

import com.jaldario.hangman.servers.AdNetworkServer;
import com.jaldario.hangman.servers.WordOfTheDayServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README, `mvn -Pstart test`), not part of the test run: starts the app from its launcher under
 * Robolectric, runs it until it rests and prints the screen it reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The local stand-ins of the word-of-the-day backend and of the ad network, which the app is pointed at before it is created. */
    @BeforeClass
    public static void startServers() throws java.io.IOException {
        WordOfTheDayServer.start();
        AdNetworkServer.start();
    }

    @Test
    public void start() {
        AppDriver driver = new AppDriver();
        driver.launch();
        System.out.println("SCREEN: " + driver.screen());
    }
}
