/*
 * Routes a view click by kind: kinds 0, 1 and 2 run the target as a Runnable, and any other kind
 * treats the target as a MainActivity and shows a fixed information dialog over it.
 */
package app.remote;

import android.app.AlertDialog;
import android.view.View;

import com.quaderix.aynaremote.MainActivity;

public final class ActionClickListener implements View.OnClickListener {

    public final int kind;
    /**
     * Must be a Runnable for kinds 0 to 2 and a MainActivity for any other kind, or onClick throws
     * ClassCastException.
     */
    public final Object target;

    public ActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (this.kind) {
            case 0: {
                ((Runnable) this.target).run();
                break;
            }
            case 1: {
                ((Runnable) this.target).run();
                break;
            }
            case 2: {
                ((Runnable) this.target).run();
                break;
            }
            default: {
                MainActivity activity = (MainActivity)this.target;
                // The positive button has a null listener, so tapping it only closes the dialog.
                new AlertDialog.Builder(activity).setTitle("Güvenli bağlantı")
                        .setMessage("Görüntü ve kontrol WebRTC üzerinden şifreli taşınır. Her yeni cihaz bağlantısı karşı tarafta onay ister. Süreli izinler yalnızca kaydedilmiş cihaz kimliği doğrulanınca geçerlidir.")
                        .setPositiveButton("Tamam", null).show();
                break;
            }
        }
    }
}
