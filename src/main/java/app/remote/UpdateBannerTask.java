package app.remote;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaderix.aynaremote.MainActivity;

public final class UpdateBannerTask implements Runnable {

    public final MainActivity activity;
    public final TextView banner;
    public final String url;
    public final Button button;

    public UpdateBannerTask(MainActivity activity, TextView banner, String url, Button button) {
        this.activity = activity;
        this.banner = banner;
        this.url = url;
        this.button = button;
    }

    @Override
    public void run() {
        String cached = activity.getSharedPreferences("license", Activity.MODE_PRIVATE).getString("update_android", "");
        this.banner.setText(cached);
        // Any other scheme, including http, leaves the button's visibility and listener unchanged.
        if (this.url.startsWith("https://")) {
            this.button.setVisibility(View.VISIBLE);
            this.button.setOnClickListener(new MainClickListener(this.activity, this.url, 2));
        }
    }
}
