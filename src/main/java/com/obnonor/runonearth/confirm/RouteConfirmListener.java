package com.obnonor.runonearth.confirm;

/**
 * Host activities of RouteConfirmFragment must implement this, or its buttons throw
 * ClassCastException.
 */
public interface RouteConfirmListener {
    /**
     * Callback for activities using {@link RouteConfirmFragment}. This method will be
     * triggered when the 'Go' button is pressed.
     */
    void onRouteConfirmed();

    /**
     * Callback for activities using {@link RouteConfirmFragment}. This method will be
     * triggered when the 'Back' button is pressed.
     */
    void onRouteCancelled();
}
