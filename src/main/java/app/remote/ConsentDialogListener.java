/*
 * Forwards a dialog button press to an OfferDecisionHandler: choice 0 accepts with true and any
 * other choice with false, whatever button index the dialog reports.
 */
package app.remote;

import android.content.DialogInterface;

public final class ConsentDialogListener implements DialogInterface.OnClickListener {

    public final int choice;
    public final OfferDecisionHandler consent;

    public ConsentDialogListener(OfferDecisionHandler consent, int choice) {
        this.choice = choice;
        this.consent = consent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.choice == 0) {
            this.consent.accept(Boolean.TRUE);
        } else {
            this.consent.accept(Boolean.FALSE);
        }
    }
}
