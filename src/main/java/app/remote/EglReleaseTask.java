/*
 * Runnable that branches on an action code: 1 and any other nonzero code call static helpers on
 * the two EGL connection classes, while 0 hands work to the host file transfer.
 */
package app.remote;

import com.quaderix.aynaremote.HostService;

import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;

public final class EglReleaseTask implements Runnable {
  public final int action;

  public EglReleaseTask(int action) {
    this.action = action;
  }

  @Override
  public final void run() {
    if (this.action != 0) {
      if (this.action == 1) {
        EglBase10Impl.EglConnection.a();
        return;
      } else {
        EglBase14Impl.EglConnection.b();
        return;
      }
    }
    // Action 0 does nothing while the service holds no file transfer.
    if (HostService.fileTransfer != null) {
      FileTransfer fileTransfer = HostService.fileTransfer;
      fileTransfer.executor.execute(new HostTask(fileTransfer, 0));
    }
  }
}
