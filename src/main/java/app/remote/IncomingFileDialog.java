/*
 * Runnable that shows the consent dialog for an incoming file, with its name and byte size. Every
 * outcome goes to the same OfferDecisionHandler: accept passes true, while reject and cancelling
 * the dialog both pass false.
 */
package app.remote;

import android.app.AlertDialog;

import com.quaderix.aynaremote.ViewerActivity;

public final class IncomingFileDialog implements Runnable {

    public final ViewerActivity activity;
    public final String fileName;
    public final long fileSize;
    public final OfferDecisionHandler offer;

    public IncomingFileDialog(ViewerActivity activity, String fileName, long fileSize, OfferDecisionHandler offer) {
        this.activity = activity;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.offer = offer;
    }

    @Override
    public void run() {
        // The size is shown as a raw byte count, without unit conversion.
        new AlertDialog.Builder(this.activity).setTitle("Gelen dosya").setMessage(this.fileName + " · " + this.fileSize + " bayt\nİndirilenler/AynaRemote klasörüne kaydedilsin mi?").setPositiveButton("Kabul et", new ConsentDialogListener(this.offer, 0)).setNegativeButton("Reddet", new ConsentDialogListener(this.offer, 1)).setOnCancelListener(new CancelDialogListener(this.offer, 1)).show();
    }
}
