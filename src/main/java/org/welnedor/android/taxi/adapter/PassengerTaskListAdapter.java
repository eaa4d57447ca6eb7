/*
 * Reuses TaskLogAdapter unchanged, only passing the context to its constructor.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;

public class PassengerTaskListAdapter extends TaskLogAdapter {
    public PassengerTaskListAdapter(Context context) {
        super(context);
    }
}
