/*
 * Bridges file-transfer callbacks to the status preferences: log stores the state, and onOffer
 * records the offered name and size, then waits for approval on its own thread.
 */
package app.remote;

import android.content.Context;

import com.quaderix.aynaremote.HostService;

public final class HostServiceCallbacks implements OfferCallback, StatusReporter {
    public final HostService service;
    public HostServiceCallbacks(HostService service) { this.service = service; }
    @Override public void log(String state) { service.getSharedPreferences("status",Context.MODE_PRIVATE).edit().putString("fileState",state).apply(); }
    @Override public void onOffer(String fileName, long length, OfferDecisionHandler decision) {
        // fileDecision is removed before the approval thread starts, so an earlier answer is not
        // left in place.
        service.getSharedPreferences("status",Context.MODE_PRIVATE).edit().putString("fileOffer",fileName+" ("+length+" bayt)").remove("fileDecision").apply();
        // Kullanıcının dosya onayı ayrı bir iş parçacığında beklenir.
        new Thread(new PayloadTask(service, decision, 3), "AynaFileApproval").start();
    }
}
