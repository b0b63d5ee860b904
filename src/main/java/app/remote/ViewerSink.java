/*
 * Receives decoded WebRTC video frames and connection callbacks for the viewer screen. Status text
 * and incoming-file prompts are posted to the UI thread, and each frame goes to the activity's
 * renderer after size changes are tracked.
 */
package app.remote;

import android.util.Log;

import com.quaderix.aynaremote.ViewerActivity;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public final class ViewerSink implements VideoSink, OfferCallback, StatusReporter {
  public final ViewerActivity activity;

  public ViewerSink(ViewerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void log(String status) {
    activity.runOnUiThread(new ViewerTextUpdater(activity, status, 1));
  }

  @Override
  public void onOffer(String fileName, long size, OfferDecisionHandler decision) {
    activity.runOnUiThread(new IncomingFileDialog(activity, fileName, size, decision));
  }

  @Override
  public void onFrame(VideoFrame frame) {
    // Logs only the first three frames, though the counter keeps increasing on every frame.
    if (activity.frameCount++ < 3) {
      Log.i("AynaRemote", "Viewer frame " + frame.getBuffer().getWidth() + "x"
          + frame.getBuffer().getHeight() + " rotation=" + frame.getRotation());
    }
    int width = frame.getRotatedWidth();
    int height = frame.getRotatedHeight();
    // The layout is recomputed only when the rotated dimensions change, not on every frame.
    if (width != activity.videoWidth || height != activity.videoHeight) {
      activity.videoWidth = width;
      activity.videoHeight = height;
      activity.runOnUiThread(activity::updateVideoLayout);
    }
    activity.videoRenderer.onFrame(frame);
  }
}
