package app.remote;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.quaderix.aynaremote.MainActivity;

/**
 * The payload type depends on action: Button for 0, DeviceEntry for 1, URL string otherwise. A
 * mismatched payload throws ClassCastException.
 */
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
    int i = this.action;
    Object payload = this.payload;
    MainActivity mainActivity = this.activity;
    switch (i) {
      case 0: {
        Button button = (Button) payload;
        String instanceId = MainActivity.instanceId;
        mainActivity.showMoreMenu(button);
        return;
      }
      case 1: {
        DeviceEntry deviceEntry = (DeviceEntry) payload;
        String instanceId = MainActivity.instanceId;
        mainActivity.connectToRoom(deviceEntry.code);
        return;
      }
      default: {
        String url = (String) payload;
        String instanceId = MainActivity.instanceId;
        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        return;
      }
    }
  }
}
