/*
 * Clears the license input and shows the license as active with its expiry date.
 */
package app.remote;

import com.quaderix.aynaremote.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LicenseStatusRunnable implements Runnable {
    public final MainActivity activity;
    public final long timestamp;
    public LicenseStatusRunnable(MainActivity activity, long timestamp) {
        this.activity = activity;
        this.timestamp = timestamp;
    }
    @Override public void run() {
        activity.licenseInput.setText("");
        // timestamp is in epoch seconds, hence the multiply by 1000; the date is formatted in the
        // default time zone.
        activity.statusText.setText("Lisans etkin · "+new SimpleDateFormat("dd.MM.yyyy",Locale.ROOT).format(new Date(timestamp*1000L)));
    }
}
