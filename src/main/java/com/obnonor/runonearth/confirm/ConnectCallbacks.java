/*
 * Callbacks a host activity implements so the connect dialog can report connection results and
 * button presses.
 */
package com.obnonor.runonearth.confirm;

public interface ConnectCallbacks {
    void onConnectionChanged(boolean success);
    void onConnectRequested();
    void onBackRequested();
}
