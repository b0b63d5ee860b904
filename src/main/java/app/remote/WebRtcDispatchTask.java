/*
 * Multi-purpose Runnable whose three Object slots are cast according to the action code. Action 0
 * handles a data channel message for a file transfer, and action 1 fetches the public config's
 * support link and passes it to UpdateBannerTask on the UI thread. The remaining codes forward
 * their arguments to static EglRenderer and VideoFileRenderer helpers.
 */
package app.remote;

import android.widget.Button;
import android.widget.TextView;

import com.quaderix.aynaremote.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.EglRenderer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;

public final class WebRtcDispatchTask implements Runnable {
  public final int action;
  public final Object first;
  public final Object second;
  public final Object third;

  public WebRtcDispatchTask(Object first, Object second, Object third, int action) {
    this.action = action;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public final void run() {
    switch (this.action) {
      case 0:
        DataChannel.Buffer buffer = (DataChannel.Buffer) second;
        byte[] data = (byte[]) third;
        FileTransfer fileTransfer = ((TransferChannelObserver) first).transfer;
        // Binary buffers carry file chunks; text buffers are JSON control messages for
        // FileTransfer.handleMessage, and parse errors are dropped.
        if (buffer.binary) {
          StatusReporter statusReporter = fileTransfer.statusReporter;
          try {
            // Chunks count only after an offer was accepted and the stream opened; a chunk over
            // 16384 bytes, or one that would pass the offered size, is silently ignored.
            if (fileTransfer.incomingOffer != null && fileTransfer.outputStream != null
                && data.length <= 16384) {
              if (fileTransfer.receivedBytes + data.length
                  <= fileTransfer.incomingOffer.getLong("size")) {
                fileTransfer.outputStream.write(data);
                long received = fileTransfer.receivedBytes + data.length;
                fileTransfer.receivedBytes = received;
                // Flush and report progress about once per megabyte.
                if (received % 1048576 < 16384) {
                  fileTransfer.outputStream.flush();
                  statusReporter.log("Dosya alınıyor: " + fileTransfer.receivedBytes);
                }
                // Reaching exactly the offered size calls saveReceivedFile.
                if (fileTransfer.receivedBytes
                    == fileTransfer.incomingOffer.getLong("size")) {
                  fileTransfer.saveReceivedFile();
                }
              }
            }
          } catch (Exception e) {
            statusReporter.log("Dosya alma hatası: " + e.getMessage());
          }
        } else {
          try {
            FileTransfer.handleMessage(
                fileTransfer, new JSONObject(new String(data, StandardCharsets.UTF_8)));
          } catch (Exception ignored) {
          }
        }
        return;
      case 1:
        MainActivity mainActivity = (MainActivity) first;
        String supportUrl =
            LicenseClient.fetchPublicConfig(mainActivity).optString("support_url", "");
        mainActivity.runOnUiThread(
            new UpdateBannerTask(mainActivity, (TextView) second, supportUrl, (Button) third));
        return;
      case 2:
        EglRenderer.f((EglRenderer) first, (CountDownLatch) second, (EglRenderer.FrameListener) third);
        return;
      case 3:
        EglRenderer.b((EglRenderer) first, (CountDownLatch) second, (EglRenderer.RenderListener) third);
        return;
      default:
        VideoFileRenderer.d((VideoFileRenderer) first, (VideoFrame.I420Buffer) second, (VideoFrame) third);
        return;
    }
  }
}
