package app.remote;

import android.content.pm.PackageInstaller;

/**
 * Calls that exist only on newer Android releases; callers check the release first.
 */
public abstract class PlatformApi {
    /**
     * Android 12 and later: the update installs without asking the user again.
     */
    public static void disableUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
