/*
 * Base list adapter that holds one optional callback and lets subclasses signal, through
 * notifyOnGetMore, that more rows should be loaded; with no callback set, the signal is dropped.
 */
package org.welnedor.android.taxi.adapter;

import android.widget.BaseAdapter;

import org.welnedor.util.OnGetMoreCallback;

public abstract class GetMoreAdapter extends BaseAdapter {
    private OnGetMoreCallback callback;

    public void setOnGetMoreCallback(OnGetMoreCallback callback) {
        this.callback = callback;
    }

    protected void notifyOnGetMore() {
        if (this.callback != null)
            this.callback.onGetMore();
    }

}
