/*
 * Reuses each row built by TaskLogAdapter and makes only its driver name view invisible.
 * Invisible, not gone, so the view still takes up its space and the rest of the row layout does
 * not shift.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.R;

public class DriverTaskListAdapter extends TaskLogAdapter {

    public DriverTaskListAdapter(Context context) {
        super(context);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        AQuery aq = new AQuery(view);
        aq.id(R.id.driver_name).invisible();
        return view;
    }

}
