/*
 * Runs MigrationActivity.migrateDatabase only once both external storage permissions are held, and
 * routes the outcome back to the activity. migrateDatabaseWithPermissionCheck does one of three
 * things: calls migrateDatabase at once, hands the activity a request object through
 * onShowRationale, or asks the system. The system's answer comes back through
 * onRequestPermissionsResult, which the activity forwards here.
 */
package com.jaldario.hangman;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MigrationActivityPermissionsDispatcher {

  /**
   * Tags the system request so onRequestPermissionsResult can recognise its answer. Any other
   * request code is ignored.
   */
  private static final int REQUEST_MIGRATEDATABASE = 0;

  /**
   * hasSelfPermissions needs every entry granted, so holding only read access still leads to a
   * request.
   */
  private static final String[] PERMISSION_MIGRATEDATABASE = new String[] {
      "android.permission.WRITE_EXTERNAL_STORAGE",
      "android.permission.READ_EXTERNAL_STORAGE"};

  private MigrationActivityPermissionsDispatcher() {
  }

  static void migrateDatabaseWithPermissionCheck(MigrationActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_MIGRATEDATABASE)) {
      target.migrateDatabase();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_MIGRATEDATABASE)) {
      target.onShowRationale(new MigrationActivityMigrateDatabasePermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_MIGRATEDATABASE, REQUEST_MIGRATEDATABASE);
    }
  }

  static void onRequestPermissionsResult(MigrationActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_MIGRATEDATABASE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.migrateDatabase();
        } else {
          // After a refusal, having no rationale to show means the user chose not to be asked
          // again. Both outcomes restart the app without migrating.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_MIGRATEDATABASE)) {
            target.onNeverAskAgain();
          } else {
            target.onPermissionDenied();
          }
        }
        break;
      default:
        break;
    }
  }

  private static final class MigrationActivityMigrateDatabasePermissionRequest implements PermissionRequest {

    /**
     * Weak, so a pending request does not keep a destroyed activity alive. Once the activity is
     * collected, proceed and cancel do nothing.
     */
    private final WeakReference<MigrationActivity> weakTarget;

    private MigrationActivityMigrateDatabasePermissionRequest(MigrationActivity target) {
      this.weakTarget = new WeakReference<MigrationActivity>(target);
    }

    @Override
    public void proceed() {
      MigrationActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      ActivityCompat.requestPermissions(target, PERMISSION_MIGRATEDATABASE, REQUEST_MIGRATEDATABASE);
    }

    @Override
    public void cancel() {
      MigrationActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.onPermissionDenied();
    }
  }
}
