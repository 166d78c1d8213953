package com.obnonor.runonearth.titlebar;

/**
 * The host activity of TitleBarFragment must implement this; the title bar's buttons call it
 * through casts. The menu button is back or close, the secondary button is Go.
 */
public interface TitleBarListener {
    void onMenuButtonClicked();

    void onSecondaryButtonClicked();

    void onTertiaryButtonClicked();
}
