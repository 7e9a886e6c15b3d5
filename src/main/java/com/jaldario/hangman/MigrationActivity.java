/*
 * Moves data from legacy storage into the current persistence for players whose recorded first
 * install is below both 1330083 and the reboot version code. The decision reads that recorded
 * version and two done flags from preferences. When the activity is shown, it asks for storage
 * access through MigrationActivityPermissionsDispatcher, which calls back migrateDatabase,
 * onShowRationale, onPermissionDenied or onNeverAskAgain. Each call to migrateDatabase runs at
 * most one step, in a guarded command: the cache database copy while the first flag is unset,
 * otherwise the player, analytics and referee copy while the second flag is unset. Every path,
 * denial included, ends in restartApp, which relaunches the process on HomeActivity.
 */
package com.jaldario.hangman;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.jaldario.hangman.app.HangmanActivityAggregate;
import com.jaldario.hangman.app.HangmanProgressDialog;
import com.jaldario.hangman.christmas.bo.HangmanLevel;
import com.jaldario.hangman.christmas.bo.Player;
import com.jaldario.hangman.christmas.bo.Referee;
import com.jaldario.hangman.christmas.ws.HangmanServices;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import permissions.dispatcher.PermissionRequest;

/**
 * This enables to migrate data base content and player's progression from a version inferior to 1330056 to an upper version.
 */
public final class MigrationActivity extends SmartAppCompatActivity<HangmanActivityAggregate> {

  // /////////////////////////////////////////////////////////////////////
  // CONSTANTS
  // /////////////////////////////////////////////////////////////////////

  /**
   * The key used to store in the Android persistance the fact that the data base content migration has been executed.
   */
  public final static String MIGRATION_DONE_PREFERENCES_KEY = "migrationDonePreferencesKey";

  /**
   * Set once the second step, copying player progress out of the christmas services, has finished.
   * isMigrationDone needs both this flag and MIGRATION_DONE_PREFERENCES_KEY to be true.
   */
  public final static String MIGRATION_CHRISTMAS_DONE_PREFERENCES_KEY = "migrationChristmasDonePreferencesKey";

  /**
   * The type of persistence used by the app.
   */
  public enum PersistenceInstance {
    /**
     * The legacy storage is still the active one, because the first step has not yet moved the
     * cache database.
     */
    Old,
    New
  }

  /**
   * Used to determine the type of persistence initialized.
   *
   * @param context used to accessed the Android persistence.
   */
  public static PersistenceInstance whichPersistenceInitialized(final Context context) {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // A missing key defaults to 1330083, so the first test below fails and the result is New.
    final int recordedFirstInstallVersionCode = preferences.getInt(HangmanSplashScreenActivity.INITIAL_VERSION_CODE_PREFERENCE_KEY, 1330083);
    final boolean migrationDone = preferences.getBoolean(MIGRATION_DONE_PREFERENCES_KEY, false);
    // Only the first flag counts here, unlike isMigrationRequired, so once the database copy is
    // done the answer is New even while the christmas step is still pending. Example: a recorded
    // 1330050 that is also below the reboot code, with the flag unset, gives Old.
    if (1330083 > recordedFirstInstallVersionCode && recordedFirstInstallVersionCode < BaseHangmanApplication.HANGMAN_REBOOT_VERSION_CODE && !migrationDone) {
      return PersistenceInstance.Old;
    } else {
      return PersistenceInstance.New;
    }
  }

  /**
   * Aims to indicate whether a migration data needs to be done.
   *
   * @param context the Android context used to retrieve information on the underlying persistance
   * @return {@code true} if and only if the user should see the migration activity first
   */
  public static boolean isMigrationRequired(Context context) {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    final int recordedFirstInstallVersionCode = preferences.getInt(HangmanSplashScreenActivity.INITIAL_VERSION_CODE_PREFERENCE_KEY, 1330083);
    // Both version tests must hold and at least one of the two flags must be unset. The same
    // missing-key default makes this false for installs with no recorded version.
    return 1330083 > recordedFirstInstallVersionCode && recordedFirstInstallVersionCode < BaseHangmanApplication.HANGMAN_REBOOT_VERSION_CODE && !isMigrationDone(preferences);
  }

  /**
   * Checks whether the migration has already been performed or not.
   *
   * @param preferences the application preferences
   * @return {@code true} if and only if the migration has already been performed
   */
  private static boolean isMigrationDone(SharedPreferences preferences) {
    boolean migrationDone = preferences.getBoolean(MIGRATION_DONE_PREFERENCES_KEY, false);
    boolean migrationChristmasDone = preferences.getBoolean(MIGRATION_CHRISTMAS_DONE_PREFERENCES_KEY, false);

    return migrationDone && migrationChristmasDone;
  }

  // /////////////////////////////////////////////////////////////////////
  // PERMISSIONS DISPATCHER
  // /////////////////////////////////////////////////////////////////////

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Passes the grant results to the dispatcher, which turns them into migrateDatabase,
    // onNeverAskAgain or onPermissionDenied.
    MigrationActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
  }

  // /////////////////////////////////////////////////////////////////////
  // DROID4ME LIFE CYCLE
  // /////////////////////////////////////////////////////////////////////

  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
  }

  public void onRetrieveDisplayObjects() {
  }

  public void onFulfillDisplayObjects() {
    // Without read access, the explanation dialog comes first. With it, the dispatcher is called
    // directly, and it still checks that both storage permissions are held.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      displayRationalAlert();
    } else {
      MigrationActivityPermissionsDispatcher.migrateDatabaseWithPermissionCheck(this);
    }
  }

  private void displayRationalAlert() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The dialog cannot be dismissed, so pressing OK, which starts the permission check, is the
    // only way on.
    builder.setCancelable(false);
    builder.setMessage(R.string.Permission_externalStorage_alert);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        MigrationActivityPermissionsDispatcher.migrateDatabaseWithPermissionCheck(MigrationActivity.this);
      }
    });
    builder.show();
  }

  public void onSynchronizeDisplayObjects() {
  }

  // /////////////////////////////////////////////////////////////////////
  // PERMISSIONS DISPATCHER CALLBACKS
  // /////////////////////////////////////////////////////////////////////

  void migrateDatabase() {
    // The dialog covers the whole step and is dismissed on the UI thread just before restartApp
    // shows its own dialog.
    final HangmanProgressDialog progressDialog = new HangmanProgressDialog(this, R.style.Theme_Dialog_Hangman);
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.show();

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    final boolean migrationDone = preferences.getBoolean(MIGRATION_DONE_PREFERENCES_KEY, false);
    final boolean migrationChristmasDone = preferences.getBoolean(MIGRATION_CHRISTMAS_DONE_PREFERENCES_KEY, false);

    // First step: the cache database is moved before anything else, and the christmas data copy
    // waits for a later call.
    if (!migrationDone) {
      // Executes a migration
      SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(this) {

        @Override
        protected void runGuarded() throws Exception {
          final String cacheDirectoryName = getString(R.string.storageDirectoryName);
          // The old database is looked for in the internal cache directory, or under the external
          // storage root when Constants.RUNNING_ON_SDCARD is set.
          final File cacheDirectory = !Constants.RUNNING_ON_SDCARD ? getCacheDir() : new File(Environment.getExternalStorageDirectory(),
              cacheDirectoryName);
          final File databaseCacheFile = new File(cacheDirectory, "cache.db");
          // The copy goes to the external cache directory when one is available, otherwise to the
          // internal cache, under the file name supplied by the application.
          final String migrationPersistanceRootDirectory = getExternalCacheDir() != null ? getExternalCacheDir().getAbsolutePath() : getCacheDir()
              .getAbsolutePath();
          // We proceed only if the database file exists
          // and the original is deleted only once it has been copied
          if (databaseCacheFile.exists() && copyFile(databaseCacheFile, migrationPersistanceRootDirectory + "/" +
                getAggregate().getApplication().getMigrationDbPersistenceFileName())) {
            databaseCacheFile.delete();
          }

          // The flag is written whether or not a database file existed or the copy succeeded, so
          // the next call moves on to the christmas step.
          final SharedPreferences.Editor editor = getPreferences().edit();
          editor.putBoolean(MIGRATION_DONE_PREFERENCES_KEY, true);
          editor.apply();

          // Dismissing the dialog and restarting touch the UI, so both are posted back to the UI
          // thread.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              progressDialog.dismiss();
              restartApp();
            }
          });
        }
      });
    } else if (!migrationChristmasDone) {
      SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(this) {

        @Override
        protected void runGuarded() throws Exception {

          final Player player = HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
          final Player.CreditAnalytics creditAnalytics = HangmanServices.getInstance().getCreditAnalytics(Player.PLAYER_ID);
          final Player.PlayerAnalytics playerAnalytics = HangmanServices.getInstance().getPlayerAnalytics(Player.PLAYER_ID);
          // Player
          if (player != null) {
            com.jaldario.hangman.bo.Player playerTmp = com.jaldario.hangman.bo.Player.createNewPlayer(player);
            com.jaldario.hangman.ws.HangmanServices.getInstance().savePlayer(playerTmp);
          }
          // Credit analytics
          if (creditAnalytics != null) {
            com.jaldario.hangman.bo.Player.CreditAnalytics creditAnalyticsTmp = com.jaldario.hangman.bo.Player.CreditAnalytics.createNewCreditAnalytics(
                    creditAnalytics);
            com.jaldario.hangman.ws.HangmanServices.getInstance().saveCreditAnalytics(creditAnalyticsTmp);
          }
          // Player analytics
          if (playerAnalytics != null) {
            com.jaldario.hangman.bo.Player.PlayerAnalytics playerAnalyticsTmp = com.jaldario.hangman.bo.Player.PlayerAnalytics.createNewPlayerAnalytics(playerAnalytics);
            com.jaldario.hangman.ws.HangmanServices.getInstance().savePlayerAnalytics(playerAnalyticsTmp);
          }
          // Referees
          final HangmanServices.FlavorConfiguration flavorConfiguration = HangmanServices.getInstance().flavorConfiguration;
          // Referees are looked up for every language in Home_languagesValues combined with every
          // levels package of the flavor, so 3 languages and 2 packages give 6 lookups. Only
          // non-null referees are saved, under the converted level identifier.
          for (final String lang : getResources().getStringArray(R.array.Home_languagesValues)) {
            for (final HangmanLevel.LevelsPackage levelsPackage : flavorConfiguration.getLevelsPackages()) {
              final Player.LevelIdentifier levelIdentifier = player.getLevelIdentifier(levelsPackage, lang);
              com.jaldario.hangman.bo.Player.LevelIdentifier levelId = com.jaldario.hangman.bo.Player.LevelIdentifier
                      .createNewLevelIdentifier(levelIdentifier);
              final Referee referee = HangmanServices.getInstance().getReferee(levelIdentifier);
              if (referee != null) {
                com.jaldario.hangman.bo.Referee refereeTmp = com.jaldario.hangman.bo.Referee.createNewReferee(referee);
                com.jaldario.hangman.ws.HangmanServices.getInstance().saveReferee(levelId, refereeTmp);
              }
            }
          }

          // Migration done
          final SharedPreferences.Editor editor = getPreferences().edit();
          // Marks the second step done, which makes isMigrationRequired return false.
          editor.putBoolean(MIGRATION_CHRISTMAS_DONE_PREFERENCES_KEY, true);
          editor.apply();

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              progressDialog.dismiss();
              restartApp();
            }
          });
        }
      });
    } else {
      // Both flags are already set, so there is nothing to migrate and only the restart remains.
      progressDialog.dismiss();
      restartApp();
    }
  }

  void onShowRationale(final PermissionRequest request) {
    // The explanation has just been shown, and its OK led here: the system is asked at once.
    request.proceed();
  }

  /**
   * A refusal skips migration entirely, the same as onNeverAskAgain.
   */
  void onPermissionDenied() {
    restartAppWithNoMigration();
  }

  void onNeverAskAgain() {
    restartAppWithNoMigration();
  }

  /**
   * Besides setting the done flag, this overwrites the first-install version with the reboot code.
   * The test recorded < HANGMAN_REBOOT_VERSION_CODE then fails, so both
   * whichPersistenceInitialized and isMigrationRequired give the no-migration answer even though
   * the christmas flag stays unset.
   */
  private void restartAppWithNoMigration() {
    // Marks the migration as done
    final SharedPreferences.Editor editor = getPreferences().edit();
    editor.putBoolean(MIGRATION_DONE_PREFERENCES_KEY, true);
    // Sets an initial version code that no longer requires a migration
    editor.putInt(HangmanSplashScreenActivity.INITIAL_VERSION_CODE_PREFERENCE_KEY, BaseHangmanApplication.HANGMAN_REBOOT_VERSION_CODE);
    editor.apply();
    restartApp();
  }

  /**
   * Shows a non-cancelable loading dialog, then after 1000 ms ProcessPhoenix restarts the process
   * with HomeActivity as the starting screen.
   */
  private void restartApp() {
    final HangmanProgressDialog progressDialog = new HangmanProgressDialog(this, R.style.Theme_Dialog_Hangman);
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.show();
    getHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        ProcessPhoenix.triggerRebirth(MigrationActivity.this, new Intent(MigrationActivity.this, HomeActivity.class));
      }
    }, 1000L);
  }

  /**
   * Streams the file in 1024-byte chunks until read returns -1, so a 2500-byte file takes reads of
   * 1024, 1024 and 452 bytes. Returns true only after every chunk is written and both streams are
   * closed. A missing source or any I/O error is logged as a warning and gives false, which leaves
   * the source file in place.
   */
  private boolean copyFile(final File toCopy, final String destinationPath) {
    log.warn("Trying to copy the file '" + toCopy.getAbsolutePath() + "' to '" + destinationPath + "'");
    final FileInputStream input;
    try {
      input = new FileInputStream(toCopy.getAbsolutePath());
      final OutputStream output = new FileOutputStream(destinationPath);
      final byte[] buffer = new byte[1024];
      int length;
      do {
        length = input.read(buffer);
        if (length != -1) {
          output.write(buffer, 0, length);
        }
      } while (length != -1);
      input.close();
      output.flush();
      output.close();
      return true;
    } catch (FileNotFoundException e) {
      if (log.isWarnEnabled()) {
        log.warn("An error happened while copying the file '" + toCopy.getAbsolutePath() + "'", e);
      }
      return false;
    } catch (IOException e) {
      if (log.isWarnEnabled()) {
        log.warn("An error happened while copying the file '" + toCopy.getAbsolutePath() + "'", e);
      }
      return false;
    }
  }
}
