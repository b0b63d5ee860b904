/*
 * Shows an exception's message in the activity's status text. Mode 0 adds the device code and a
 * note that the signaling connection is being retried; any other mode shows the message alone.
 */
package app.remote;

import com.quaderix.aynaremote.MainActivity;

public final class ErrorStatusRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Exception error;
    public ErrorStatusRunnable(MainActivity activity, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }
    @Override public void run() {
        switch (mode) {
            case 0 -> activity.statusText.setText("Cihaz kodu: "+activity.roomCode+"\nSinyal bağlantısı yeniden deneniyor: "+error.getMessage());
            case 1 -> activity.statusText.setText(error.getMessage());
            default -> activity.statusText.setText(error.getMessage());
        }
    }
}
