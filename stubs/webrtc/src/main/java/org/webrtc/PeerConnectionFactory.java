// Stands in for the WebRTC Android SDK's PeerConnectionFactory: makes peer connections, video
// sources and tracks. Each factory has one signaling thread, on which all observer and SdpObserver
// callbacks of its peer connections and data channels run, in order; dispose() ends that thread
// once the callbacks already queued have run.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    final Context applicationContext;

    private InitializationOptions(Context applicationContext) {
      this.applicationContext = applicationContext;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final Context applicationContext;

      Builder(Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(applicationContext);
      }
    }
  }

  /** Codec factories are accepted and unused: frames pass between peers as they are. */
  public static class Builder {
    private Builder() {}

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called before "
            + "creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory();
    }
  }

  private static final AtomicInteger FACTORY_COUNT = new AtomicInteger();
  private static volatile boolean initialized;

  private final ExecutorService signalingThread;
  private volatile boolean disposed;

  private PeerConnectionFactory() {
    String name = "signaling_thread-" + FACTORY_COUNT.incrementAndGet();
    signalingThread = Executors.newSingleThreadExecutor(task -> {
      Thread thread = new Thread(task, name);
      thread.setDaemon(true);
      return thread;
    });
  }

  public static void initialize(InitializationOptions options) {
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Null once the factory is disposed. */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
      PeerConnection.Observer observer) {
    if (disposed) {
      return null;
    }
    if (observer == null) {
      throw new NullPointerException("PeerConnection.Observer must not be null");
    }
    return new PeerConnection(this, observer);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    VideoTrack track = new VideoTrack(id);
    source.addTrack(track);
    return track;
  }

  public void dispose() {
    disposed = true;
    signalingThread.shutdown();
  }

  /** Queues a task on the signaling thread; false (and dropped) once the factory is disposed. */
  boolean post(Runnable task) {
    try {
      signalingThread.execute(task);
      return true;
    } catch (RejectedExecutionException disposedAlready) {
      return false;
    }
  }
}
