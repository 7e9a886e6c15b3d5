package com.jaldario.hangman;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README, `mvn -Pstart test`), not part of the test run: starts the app from its launcher under
 * Robolectric, runs it until it rests and prints the screen it reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppDriver driver = new AppDriver();
        driver.launch();
        System.out.println("SCREEN: " + driver.screen());
    }
}
