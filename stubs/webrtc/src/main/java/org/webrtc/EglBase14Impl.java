// Stands in for the WebRTC Android SDK's EglBase14Impl (the EGL 1.4 EglBase). Its EglConnection is
// the context itself and only records being released; the newest connection is the current one,
// which EglConnection.b() releases.
package org.webrtc;

public class EglBase14Impl implements EglBase {
  private final EglConnection connection = new EglConnection();

  EglBase14Impl() {}

  @Override
  public EglBase.Context getEglBaseContext() {
    return connection;
  }

  @Override
  public void release() {
    connection.release();
  }

  public static class EglConnection implements EglBase.Context {
    private static volatile EglConnection current;
    private volatile boolean released;

    EglConnection() {
      current = this;
    }

    /** Releases the current EGL 1.4 connection, if there is one. */
    public static void b() {
      EglConnection connection = current;
      if (connection != null) {
        connection.release();
      }
    }

    synchronized void release() {
      released = true;
      if (current == this) {
        current = null;
      }
    }

    boolean isReleased() {
      return released;
    }
  }
}
