/*
 * Keeps the local player and the Firebase Realtime Database node users/<uid> of the signed-in user
 * in step. It also converts between the app's language names and package enums and the short codes
 * stored remotely. signInAnonymouslyAndSavePlayerInFirebase blocks until anonymous sign-in
 * completes, then pushes the local player up and starts listening for remote changes. Writes go
 * through savePlayerInFirebase and saveFirstLaunchTimestamp, and every change the shared
 * valueEventListener receives is applied back onto the local player and saved. Each write or
 * listener registration first checks FirebaseAuth for a current user and does nothing without one.
 */
package com.jaldario.hangman.firebase;

import com.jaldario.hangman.bo.HangmanLevel;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanServices;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.talvovel.droid4me.log.AndroidLogger;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Firebase wrapper.
 */
public final class FirebaseWrapper {

    private static volatile FirebaseWrapper instance;

    /**
     * Double-checked locking on the volatile field, so only one wrapper, and therefore one
     * valueEventListener, is ever created.
     */
    public static FirebaseWrapper getInstance() {
        if (FirebaseWrapper.instance == null) {
            synchronized (FirebaseWrapper.class) {
                if (FirebaseWrapper.instance == null) {
                    FirebaseWrapper.instance = new FirebaseWrapper();
                }
            }
        }
        return instance;
    }

    private static final AndroidLogger log = new AndroidLogger(FirebaseWrapper.class);

    /**
     * Child keys under users/<uid>; updateLocalPlayerFromFirebase reads back the same keys that
     * savePlayerInFirebase and saveFirstLaunchTimestamp write.
     */
    private static final String CREDITS_KEY = "credits";

    private static final String DISPLAY_AD_KEY = "displayAd";

    private static final String LANGUAGE_KEY = "language";

    private static final String UNLOCKED_LEVELS_KEY = "unlockedlevels";

    private static final String PURCHASED_LEVELS_KEY = "purchasedlevels";

    private static final String CREATION_DATE_KEY = "creationdate";

    /**
     * Short codes stored remotely; getFirebaseLanguageCode and getAppLanguageCode map to and from
     * the app's language names.
     */
    private static final String LANGUAGE_ENGLISH_CODE = "en";

    private static final String LANGUAGE_SPANISH_CODE = "es";

    private static final String LANGUAGE_FRENCH_CODE = "fr";

    /**
     * The default package is stored as the empty code and the premium package as sb_; reading back
     * tests for sb_ with contains.
     */
    private static final String GAME_DEFAULT_CODE = "";

    private static final String GAME_PREMIUM_CODE = "sb_";

    /**
     * Pattern for saveFirstLaunchTimestamp; with SimpleDateFormat, Z letters print the zone as a
     * signed hour-minute offset such as +0100.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZ";

    /**
     * True whenever FirebaseAuth has a current user, anonymous or not; it never signs in by
     * itself.
     */
    public boolean isUserLogged() {
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        return auth.getCurrentUser() != null;
    }

    /**
     * Signs in anonymously, waits on the calling thread for the outcome, then copies the local
     * player to Firebase and subscribes to its changes. The result is true only if this sign-in
     * attempt succeeded; failures in the later steps are logged and sent to Crashlytics but do not
     * change it.
     */
    public boolean signInAnonymouslyAndSavePlayerInFirebase() {
        // isUserLogged carries the sign-in outcome out of the callback, while requiresWaiting and
        // connectionOver form a handshake so that the caller blocks only while the callback has
        // not yet run.
        final AtomicBoolean isUserLogged = new AtomicBoolean(false);
        final AtomicBoolean requiresWaiting = new AtomicBoolean(true);
        final AtomicBoolean connectionOver = new AtomicBoolean();
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        // The listener is added without an executor, so Tasks delivers it on the main thread; this
        // method must be called from another thread, or the wait below is never released.
        auth.signInAnonymously()
            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {

                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        if (log.isDebugEnabled()) {
                            log.debug("The user has been logged anonymously");
                        }
                        isUserLogged.set(true);
                    } else {
                        if (log.isWarnEnabled()) {
                            log.warn("The user cannot be logged anonymously", task.getException());
                        }
                    }
                    // Clearing requiresWaiting under the same lock as notify means a caller that
                    // reaches its lock after the callback sees false and skips wait, so the wakeup
                    // cannot be lost.
                    synchronized (connectionOver) {
                        connectionOver.notify();
                        requiresWaiting.set(false);
                    }
                }
            });

        synchronized (connectionOver) {
            if (requiresWaiting.get()) {
                try {
                    connectionOver.wait();
                } catch (InterruptedException exception) {
                    if (log.isWarnEnabled()) {
                        log.warn("Cannot wait for the connectionOver", exception);
                    }
                }
            }
        }

        try {
            //Save the local player credits and levels availability into Firebase
            final Player localPlayer = HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
            if (localPlayer != null) {
                savePlayerInFirebase(localPlayer);
                listenFirebaseDatabaseChanges();
            }

            // Links app event logging to the Firebase uid, only when this attempt succeeded.
            if (isUserLogged.get() && FirebaseAuth.getInstance().getCurrentUser() != null) {
                AppEventsLogger.setUserID(FirebaseAuth.getInstance().getCurrentUser().getUid());
            }
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn("Cannot migrate data to Firebase", e);
            }
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return isUserLogged.get();
    }

    /**
     * Each setValue replaces the whole child, so the remote level lists become exactly the
     * player's current newUnlockedLevels and newPurchasedLevels rather than being merged with what
     * was stored.
     */
    public void savePlayerInFirebase(Player player) {
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        final FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            final FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference myRef = database.getReference("users")
                .child(user.getUid());
            myRef.child(CREDITS_KEY)
                .setValue(player.getCredits());
            myRef.child(DISPLAY_AD_KEY)
                .setValue(player.isDisplayAd());
            // Only the Default package's language is stored here; other packages' languages appear
            // only inside the level entries.
            myRef.child(LANGUAGE_KEY)
                .setValue(getFirebaseLanguageCode(player.getLanguage(HangmanLevel.LevelsPackage.Default)));

            List<FirebaseLevel> levels = new ArrayList<>();

            // Flattens the per-package, per-language sets into one entry per level; e.g.
            // SecretBuilders with french and levels {3, 4} gives two entries with game sb_,
            // language fr and levels 3 and 4.
            for (Map.Entry<Player.PackageLanguageIdentifier, Set<Integer>> packageLanguageIdentifierSetEntry : player.newUnlockedLevels.entrySet()) {
                Player.PackageLanguageIdentifier key = packageLanguageIdentifierSetEntry.getKey();

                Set<Integer> value = packageLanguageIdentifierSetEntry.getValue();
                for (Integer level : value) {
                    levels.add(new FirebaseLevel(getFirebaseGameCode(key.levelsPackage), getFirebaseLanguageCode(key.language), level));
                }
            }

            myRef.child(UNLOCKED_LEVELS_KEY)
                .setValue(levels);

            // A new list, so purchased entries are not mixed into the unlocked ones just written.
            levels = new ArrayList<>();

            for (Map.Entry<Player.PackageLanguageIdentifier, Set<Integer>> packageLanguageIdentifierSetEntry : player.newPurchasedLevels.entrySet()) {

                Set<Integer> value = packageLanguageIdentifierSetEntry.getValue();
                for (Integer level : value) {
                    Player.PackageLanguageIdentifier key = packageLanguageIdentifierSetEntry.getKey();
                    levels.add(new FirebaseLevel(getFirebaseGameCode(key.levelsPackage), getFirebaseLanguageCode(key.language), level));
                }
            }
            myRef.child(PURCHASED_LEVELS_KEY)
                .setValue(levels);
        }
    }

    /**
     * Stores a millisecond epoch timestamp as text in the device's default time zone with an
     * offset suffix; Locale.US keeps digits and formatting independent of the device locale.
     */
    public void saveFirstLaunchTimestamp(long timestamp) {
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        final FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            final FirebaseDatabase database = FirebaseDatabase.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);

            DatabaseReference myRef = database.getReference("users")
                .child(user.getUid());
            myRef.child(CREATION_DATE_KEY)
                .setValue(sdf.format(new Date(timestamp)));
        }
    }

    public void listenFirebaseDatabaseChanges() {
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        final FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            final FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference userRef = database.getReference("users")
                .child(user.getUid());
            // Removing first keeps the same listener from being registered twice on this node when
            // the method is called again, so each remote change is applied once.
            userRef.removeEventListener(valueEventListener);
            userRef.addValueEventListener(valueEventListener);
        }
    }

    public void listenFirebaseDatabaseChangesOnce() {
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        final FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            final FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference userRef = database.getReference("users")
                .child(user.getUid());
            // Delivers the current value once to the same listener and then stops, leaving any
            // persistent registration as it is.
            userRef.addListenerForSingleValueEvent(valueEventListener);
        }
    }

    /**
     * Unknown or null names fall back to en, so a round trip through getAppLanguageCode turns any
     * such name into english.
     */
    public String getFirebaseLanguageCode(String language) {
        if ("english".equals(language)) {
            return LANGUAGE_ENGLISH_CODE;
        } else if ("spanish".equals(language)) {
            return LANGUAGE_SPANISH_CODE;
        } else if ("french".equals(language)) {
            return LANGUAGE_FRENCH_CODE;
        }
        return LANGUAGE_ENGLISH_CODE;
    }

    /**
     * Inverse of getFirebaseLanguageCode; unknown or null codes give english.
     */
    public String getAppLanguageCode(String language) {
        if (LANGUAGE_ENGLISH_CODE.equals(language)) {
            return "english";
        } else if (LANGUAGE_SPANISH_CODE.equals(language)) {
            return "spanish";
        } else if (LANGUAGE_FRENCH_CODE.equals(language)) {
            return "french";
        }
        return "english";
    }

    /**
     * Any package other than SecretBuilders, including null, is stored under the empty default
     * code.
     */
    @FirebaseGameCode
    private String getFirebaseGameCode(HangmanLevel.LevelsPackage levelsPackage) {
        if (levelsPackage == HangmanLevel.LevelsPackage.Default) {
            return GAME_DEFAULT_CODE;
        } else if (levelsPackage == HangmanLevel.LevelsPackage.SecretBuilders) {
            return GAME_PREMIUM_CODE;
        }
        return GAME_DEFAULT_CODE;
    }

    /**
     * Tested with contains rather than equals, so sb_ or any code containing it gives
     * SecretBuilders while the empty code gives Default; a null gameId throws
     * NullPointerException.
     */
    private HangmanLevel.LevelsPackage getLevelPackageFromFirebaseGameCode(@FirebaseGameCode String gameId) {
        if (gameId.contains(GAME_PREMIUM_CODE)) {
            return HangmanLevel.LevelsPackage.SecretBuilders;
        } else {
            return HangmanLevel.LevelsPackage.Default;
        }
    }

    /**
     * One listener object shared by the persistent and one-shot registrations; it has to be the
     * same object for removeEventListener in listenFirebaseDatabaseChanges to find it.
     * Cancellations are ignored.
     */
    final ValueEventListener valueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            updateLocalPlayerFromFirebase(dataSnapshot);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            //Do Nothing
        }
    };

    /**
     * Updates the local player with the data stored in Firebase, and saves it.
     */
    private void updateLocalPlayerFromFirebase(final DataSnapshot dataSnapshot) {
        // Every failure, such as a missing key or a value of an unexpected type, is swallowed by
        // the catch below, and then nothing is saved.
        try {
            final Player player = HangmanServices.getInstance()
                .getPlayer(Player.PLAYER_ID);

            //get data from Firebase
            @SuppressWarnings("unchecked") HashMap<String, Object> userData =
                (HashMap<String, Object>) dataSnapshot.getValue();

            // Firebase returns a node with children as a map and whole numbers as Long, which the
            // casts below rely on; a node without data gives null, and the player is then saved
            // unchanged.
            if (userData != null) {
                Long credits = (Long) userData.get(CREDITS_KEY);
                Boolean displayAd = (Boolean) userData.get(DISPLAY_AD_KEY);

                @FirebaseLanguageCode String languageCode = (String) userData.get(LANGUAGE_KEY);

                // Lists written from FirebaseLevel objects come back as lists of maps keyed game,
                // language and level.
                ArrayList<HashMap<String, Object>> unlockedFirebaseLevels =
                    (ArrayList<HashMap<String, Object>>) userData.get(UNLOCKED_LEVELS_KEY);
                ArrayList<HashMap<String, Object>> purchasedFirebaseLevels =
                    (ArrayList<HashMap<String, Object>>) userData.get(PURCHASED_LEVELS_KEY);

                if (unlockedFirebaseLevels != null) {
                    for (HashMap<String, Object> levelMap : unlockedFirebaseLevels) {
                        @FirebaseGameCode String game = (String) levelMap.get("game");
                        HangmanLevel.LevelsPackage levelsPackage = getLevelPackageFromFirebaseGameCode(game);
                        int level = ((Long) levelMap.get("level")).intValue();
                        HangmanLevel theLevel = HangmanLevel.getLevel(HangmanServices.getInstance().getLevels(levelsPackage), level);
                        // The unlocked and purchased loops differ only in the fourth argument
                        // passed to unlockLevel, false here and true below.
                        player.unlockLevel(levelsPackage, getAppLanguageCode((String) levelMap.get("language")), theLevel, false, false);
                    }
                }

                if (purchasedFirebaseLevels != null) {
                    for (HashMap<String, Object> levelMap : purchasedFirebaseLevels) {
                        @FirebaseGameCode String game = (String) levelMap.get("game");
                        HangmanLevel.LevelsPackage levelsPackage = getLevelPackageFromFirebaseGameCode(game);
                        int level = ((Long) levelMap.get("level")).intValue();
                        HangmanLevel theLevel = HangmanLevel.getLevel(HangmanServices.getInstance().getLevels(levelsPackage), level);
                        player.unlockLevel(levelsPackage, getAppLanguageCode((String) levelMap.get("language")), theLevel, true, false);
                    }
                }

                // Applied after the level loops; if credits is absent, credits.intValue() throws
                // NullPointerException, so the catch ends the update and the unlocks made above
                // are not saved.
                player.setCredits(credits.intValue());
                player.setDisplayAd(displayAd);

                // The remote language is applied to the Default package only, together with that
                // package's configured firstThemeLevel.
                player.setLanguage(HangmanLevel.LevelsPackage.Default, getAppLanguageCode(languageCode), HangmanServices.getInstance().flavorConfiguration.getLevelsPackageConfiguration(HangmanLevel.LevelsPackage.Default).firstThemeLevel);
            }
            if (player != null) {
                // Saves even when the snapshot held no data.
                HangmanServices.getInstance()
                    .savePlayer(player, false);
            }
        } catch (Exception e) {
            //Nothing to do here
        }
    }

    /**
     * SOURCE retention: the marker is dropped at compile time and only documents which strings
     * hold game codes.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface FirebaseGameCode {

    }

    /**
     * Source-only marker for strings that hold remote language codes.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface FirebaseLanguageCode {

    }

    /**
     * Value written into the level lists; Firebase maps its public fields to the keys game,
     * language and level, which updateLocalPlayerFromFirebase reads back.
     */
    private static final class FirebaseLevel
        implements Serializable {

        public final String game;

        public final String language;

        public final int level;

        private FirebaseLevel(String game, String language, int level) {
            this.game = game;
            this.language = language;
            this.level = level;
        }
    }
}
