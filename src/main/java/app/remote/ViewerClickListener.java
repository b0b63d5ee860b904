package app.remote;

import android.view.View;

import com.quaderix.aynaremote.ViewerActivity;

/**
 * Action 0 opens the view menu and 2 the same menu in fullscreen; 1 leaves fullscreen and 3 enters
 * it.
 */
public final class ViewerClickListener implements View.OnClickListener {
    public final ViewerActivity viewer;
    public final int action;
    public ViewerClickListener(ViewerActivity viewer, int action) {
        this.viewer = viewer;
        this.action = action;
    }
    @Override public void onClick(View view) {
        switch (action) {
            case 0, 2 -> viewer.showViewMenu();
            default -> viewer.toggleFullscreen();
        }
    }
}
