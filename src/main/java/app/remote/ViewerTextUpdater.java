/*
 * Sets one of the viewer's two labels to the given text: action 0 updates the connection status
 * and any other code the transfer status, so it must run on the UI thread.
 */
package app.remote;

import com.quaderix.aynaremote.ViewerActivity;

public final class ViewerTextUpdater implements Runnable {
  public final int action;
  public final ViewerActivity viewer;
  public final String text;

  public ViewerTextUpdater(ViewerActivity viewerActivity, String text, int action) {
    this.action = action;
    this.viewer = viewerActivity;
    this.text = text;
  }

  @Override
  public final void run() {
    switch (this.action) {
      case 0:
        this.viewer.statusText.setText(this.text);
        return;
      default:
        this.viewer.transferStatusText.setText(this.text);
        return;
    }
  }
}
