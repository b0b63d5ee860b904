package app.remote;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.quaderix.aynaremote.MainActivity;

/**
 * Pads the container by the status bar at the top and the navigation bar at the bottom.
 */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
  public final LinearLayout container;
  public final int minBottom;

  public InsetsPaddingListener(LinearLayout container, int minBottom) {
    this.container = container;
    this.minBottom = minBottom;
  }

  @Override
  public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
    int i = Build.VERSION.SDK_INT;
    // API 30+ reads insets by type; older releases use the system-window values.
    int systemWindowInsetBottom = i >= 30
        ? windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom
        : windowInsets.getSystemWindowInsetBottom();
    int systemWindowInsetTop = i >= 30
        ? windowInsets.getInsets(WindowInsets.Type.statusBars()).top
        : windowInsets.getSystemWindowInsetTop();
    // The bottom padding never drops below minBottom, even when there is no navigation bar.
    int max = Math.max(systemWindowInsetBottom, this.minBottom);
    this.container.setPadding(0, systemWindowInsetTop, 0, max);
    // The insets are returned unconsumed, so child views still receive them.
    return windowInsets;
  }
}
