// Stands in for the WebRTC Android SDK's VideoCapturer: a frame producer that is initialized with
// a SurfaceTextureHelper (whose thread it captures on) and a CapturerObserver to feed.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
  void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver);

  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  void dispose();

  boolean isScreencast();
}
