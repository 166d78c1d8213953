/*
 * Implemented by the activity hosting ShareFragment, which passes it the finished Facebook share
 * text.
 */
package com.obnonor.runonearth.share;

public interface ShareCallback {

    void onShareText(String message);

}
