/*
 * On click, calls MainActivity.showDeviceList with the index fixed at construction, so each view
 * needs its own instance.
 */
package app.remote;

import android.view.View;

import com.quaderix.aynaremote.MainActivity;

public final class MainButtonListener implements View.OnClickListener {

    public final MainActivity activity;
    public final int index;

    public MainButtonListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        activity.showDeviceList(this.index);
    }
}
