/*
 * Click handler whose action code decides what the payload is: 0 treats it as the Button anchoring
 * the more menu, 1 as a DeviceEntry whose code is connected to, and any other code as a URL string
 * opened with a view intent, so a mismatched payload fails its cast.
 */
package app.remote;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.quaderix.aynaremote.MainActivity;

public final class MainClickListener implements View.OnClickListener {
  public final int action;
  public final MainActivity activity;
  public final Object payload;

  public MainClickListener(MainActivity mainActivity, Object payload, int action) {
    this.action = action;
    this.activity = mainActivity;
    this.payload = payload;
  }

  @Override
  public final void onClick(View view) {
    MainActivity mainActivity = this.activity;
    switch (this.action) {
      case 0: {
        mainActivity.showMoreMenu((Button) payload);
        return;
      }
      case 1: {
        mainActivity.connectToRoom(((DeviceEntry) payload).code);
        return;
      }
      default: {
        mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) payload)));
        return;
      }
    }
  }
}
