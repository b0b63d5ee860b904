/*
 * Treats a cancelled dialog as a refusal. With kind 0 it clears the MainActivity's pending dialog
 * and answers the connection request with "deny"; any other kind passes false to the
 * OfferDecisionHandler target.
 */
package app.remote;

import android.content.DialogInterface;

import com.quaderix.aynaremote.MainActivity;

public final class CancelDialogListener implements DialogInterface.OnCancelListener {

    public final int kind;
    public final Object target;

    public CancelDialogListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.kind == 0) {
            MainActivity activity = (MainActivity)this.target;
            activity.pendingDialog = null;
            activity.answerConnectionRequest("deny");
        } else {
            OfferDecisionHandler consent = (OfferDecisionHandler)this.target;
            consent.accept(Boolean.FALSE);
        }
    }
}
