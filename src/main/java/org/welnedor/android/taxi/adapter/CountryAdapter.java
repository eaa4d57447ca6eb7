/*
 * Supplies Country rows to a widget with a drop-down, such as a Spinner. The closed view shows
 * only the flag image, inflated from item_country. Each drop-down row inflates item_country_drop
 * and fills in the name, code string and image. Drop-down rows keep their child views in a
 * ViewHolder stored as the view's tag, so recycled rows skip the findViewById lookups.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.Country;

public class CountryAdapter extends ArrayAdapter<Country> {

    private LayoutInflater mLayoutInflater;

    /**
     * Passes 0 as the layout resource because both getView and getDropDownView inflate their own
     * layouts and never use ArrayAdapter's default one. The adapter starts with no items.
     */
    public CountryAdapter(Context context) {
        super(context, 0);
        mLayoutInflater = LayoutInflater.from(context);
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_country_drop, parent, false);
            holder = new ViewHolder();
            holder.mImageView = (ImageView) convertView.findViewById(R.id.image);
            holder.mNameView = (TextView) convertView.findViewById(R.id.country_name);
            holder.mCodeView = (TextView) convertView.findViewById(R.id.country_code);
            convertView.setTag(holder);
        } else {
            // A recycled drop-down row was built by the branch above, so its tag already holds the
            // ViewHolder with all three views.
            holder = (ViewHolder) convertView.getTag();
        }

        Country country = getItem(position);
        // A null item leaves the recycled row showing whatever it held before.
        if (country != null) {
            holder.mNameView.setText(country.getName());
            holder.mCodeView.setText(country.getCountryCodeStr());
            holder.mImageView.setImageResource(country.getResId());
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Country item = getItem(position);
        if (convertView == null) {
            // Inflating with a null parent means the layout params of the XML root are not
            // resolved against the list. Recycled views are reused as they are, and only the image
            // is reset.
            convertView = mLayoutInflater.inflate(R.layout.item_country, null);
        }

        ((ImageView) convertView.findViewById(R.id.image))
                .setImageResource(item.getResId());

        return convertView;
    }

    private static class ViewHolder {
        public ImageView mImageView;
        public TextView mNameView;
        public TextView mCodeView;
    }

}
