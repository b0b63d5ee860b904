/*
 * Pads a container so its content clears the status bar at the top and the navigation bar at the
 * bottom, and reapplies this whenever the window insets change.
 */
package app.remote;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
  public final LinearLayout container;
  public final int minBottom;

  public InsetsPaddingListener(LinearLayout container, int minBottom) {
    this.container = container;
    this.minBottom = minBottom;
  }

  @Override
  public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
    // API 30 and later read the typed insets; earlier releases fall back to the older
    // system-window accessors.
    int bottomInset = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom
        : windowInsets.getSystemWindowInsetBottom();
    int topInset = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? windowInsets.getInsets(WindowInsets.Type.statusBars()).top
        : windowInsets.getSystemWindowInsetTop();
    // The bottom padding never drops below minBottom, so a device with no navigation bar still
    // gets that spacing.
    int bottom = Math.max(bottomInset, this.minBottom);
    this.container.setPadding(0, topInset, 0, bottom);
    return windowInsets;
  }
}
