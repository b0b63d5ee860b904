// Stands in for the WebRTC Android SDK's SurfaceTextureHelper: here only the named capture thread a
// capturer delivers its frames on (there is no texture). dispose() ends the thread.
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SurfaceTextureHelper {
  private final ScheduledExecutorService executor;
  private volatile Thread thread;

  private SurfaceTextureHelper(String threadName) {
    executor = Executors.newSingleThreadScheduledExecutor(task -> {
      Thread created = new Thread(task, threadName);
      created.setDaemon(true);
      thread = created;
      return created;
    });
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  ScheduledExecutorService executor() {
    return executor;
  }

  boolean isOnThread() {
    return Thread.currentThread() == thread;
  }

  public void dispose() {
    executor.shutdownNow();
  }
}
