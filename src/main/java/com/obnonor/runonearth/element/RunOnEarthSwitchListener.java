/*
 * Callback fired when a RunOnEarthSwitch changes to a new option.
 */
package com.obnonor.runonearth.element;

public interface RunOnEarthSwitchListener {
    public void onOptionChanged(RunOnEarthSwitch sw, boolean option);
}
