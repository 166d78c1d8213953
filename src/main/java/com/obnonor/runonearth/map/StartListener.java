/*
 * Implemented by the map's host activity to receive start-button presses.
 */
package com.obnonor.runonearth.map;

public interface StartListener {
    void onStartRequested();
}
