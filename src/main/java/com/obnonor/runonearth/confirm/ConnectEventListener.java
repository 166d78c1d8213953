/*
 * Listener for the two outcomes of a connect attempt: success or cancellation.
 */
package com.obnonor.runonearth.confirm;

public interface ConnectEventListener {
	void onConnectSucceeded();
    void onConnectCancelled();
}
