/*
 * Turns a choice in the connection-request dialog into an answer for MainActivity. Item 0 gives
 * "allow", and items 1 and 2 give "allow:7" and "allow:30" only when allowMultiDay is set.
 * Anything else, including the negative button codes, gives "deny".
 */
package app.remote;

import android.content.DialogInterface;

import com.quaderix.aynaremote.MainActivity;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final boolean allowMultiDay;

    public PermissionDialogListener(MainActivity activity, boolean allowMultiDay) {
        this.activity = activity;
        this.allowMultiDay = allowMultiDay;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The pending dialog is cleared first, whatever the choice.
        activity.pendingDialog = null;
        if (which == 0) {
            activity.answerConnectionRequest("allow");
        } else if (this.allowMultiDay && which == 1) {
            activity.answerConnectionRequest("allow:7");
        } else if (this.allowMultiDay && which == 2) {
            activity.answerConnectionRequest("allow:30");
        } else {
            activity.answerConnectionRequest("deny");
        }
    }
}
