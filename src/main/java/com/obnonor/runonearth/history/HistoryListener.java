/*
 * Callback the history store invokes on each listener after loadRecords replaces its record list.
 */
package com.obnonor.runonearth.history;

public interface HistoryListener {

    void onHistoryChanged();
}
