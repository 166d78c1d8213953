/*
 * Callbacks fired by the API client after login and after logout.
 */
package com.obnonor.runonearth.api;

public interface SessionListener {
    public void onLogout();

    public void onLogin();
}
