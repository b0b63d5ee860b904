package app.remote;

import android.content.Context;
import android.media.projection.MediaProjectionManager;

import com.quaderix.aynaremote.MainActivity;

/**
 * After the license or free-time check: keeps the trial flag for the share and asks for screen
 * capture, whose answer comes back to onActivityResult as request 101.
 */
public final class ScreenCaptureStarter implements Runnable {
    public final MainActivity activity;
    public final boolean licensed;
    public ScreenCaptureStarter(MainActivity activity, boolean licensed) {
        this.activity = activity;
        this.licensed = licensed;
    }
    @Override public void run() {
        activity.trialSession = !licensed;
        activity.capturePending = true;
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), 101);
    }
}
