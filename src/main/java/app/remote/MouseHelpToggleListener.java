/*
 * Stores the inverse of helpVisible as the mouseHelp flag in the "viewer" preferences and returns
 * true to mark the click as handled. Because helpVisible is fixed at construction, the stored
 * value toggles again only if a new listener is made with the new state.
 */
package app.remote;

import android.app.Activity;
import android.view.MenuItem;

import com.quaderix.aynaremote.ViewerActivity;

public final class MouseHelpToggleListener implements MenuItem.OnMenuItemClickListener {

    public final ViewerActivity activity;
    public final boolean helpVisible;

    public MouseHelpToggleListener(ViewerActivity activity, boolean helpVisible) {
        this.activity = activity;
        this.helpVisible = helpVisible;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.getSharedPreferences("viewer", Activity.MODE_PRIVATE).edit().putBoolean("mouseHelp", !helpVisible).apply();
        return true;
    }
}
