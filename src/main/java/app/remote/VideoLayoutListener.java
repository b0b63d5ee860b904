package app.remote;

import android.view.View;

import com.quaderix.aynaremote.ViewerActivity;

/**
 * Sizes the video again whenever its container is laid out anew.
 */
public final class VideoLayoutListener implements View.OnLayoutChangeListener {
    public final ViewerActivity viewer;
    public VideoLayoutListener(ViewerActivity viewer) { this.viewer = viewer; }
    @Override public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) { viewer.updateVideoLayout(); }
}
