// Stands in for the WebRTC Android SDK's SurfaceViewRenderer: a SurfaceView that takes video
// frames. Nothing is drawn; between init() and release() it counts the frames and keeps the last
// frame's rotated size, telling its RendererEvents of the first frame and of each size change.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private final Object frameLock = new Object();
  private RendererCommon.RendererEvents rendererEvents;
  private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
  private boolean initialized;
  private long frameCount;
  private int frameWidth;
  private int frameHeight;
  private int frameRotation;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    synchronized (frameLock) {
      this.rendererEvents = rendererEvents;
      initialized = true;
      frameCount = 0;
      frameWidth = 0;
      frameHeight = 0;
      frameRotation = 0;
    }
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    synchronized (frameLock) {
      this.scalingType = scalingType;
    }
  }

  @Override
  public void onFrame(VideoFrame frame) {
    RendererCommon.RendererEvents events;
    boolean first;
    boolean resized;
    int width = frame.getRotatedWidth();
    int height = frame.getRotatedHeight();
    int rotation = frame.getRotation();
    synchronized (frameLock) {
      if (!initialized) {
        return;
      }
      events = rendererEvents;
      first = frameCount++ == 0;
      resized = width != frameWidth || height != frameHeight || rotation != frameRotation;
      frameWidth = width;
      frameHeight = height;
      frameRotation = rotation;
    }
    if (events != null) {
      if (first) {
        events.onFirstFrameRendered();
      }
      if (resized) {
        events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(),
            rotation);
      }
    }
  }

  public void release() {
    synchronized (frameLock) {
      initialized = false;
      rendererEvents = null;
    }
  }
}
