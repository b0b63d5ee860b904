/*
 * Receives a checked incoming file offer along with the handler that records the user's decision.
 */
package app.remote;

public interface OfferCallback {
    void onOffer(String name, long size, OfferDecisionHandler decision);
}
