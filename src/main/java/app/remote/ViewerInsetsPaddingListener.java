/*
 * Records the status bar height plus 8 as the viewer's top padding and applies it to the panel
 * unless the viewer is fullscreen. The insets are returned unconsumed.
 */
package app.remote;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.quaderix.aynaremote.ViewerActivity;

public final class ViewerInsetsPaddingListener implements View.OnApplyWindowInsetsListener {

    public final ViewerActivity activity;

    public ViewerInsetsPaddingListener(ViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Android 11 and later read the status-bar inset type, and older versions use the system
        // window top inset. For example, a 24 px bar gives topPadding 32.
        this.activity.topPadding = 8 + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? insets.getInsets(WindowInsets.Type.statusBars()).top : insets.getSystemWindowInsetTop());
        // In fullscreen only topPadding is updated, so the value is ready when the panel is padded
        // again.
        if (!this.activity.isFullscreen) {
            this.activity.panel.setPadding(12, this.activity.topPadding, 12, 8);
        }
        return insets;
    }
}
