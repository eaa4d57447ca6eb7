/*
 * Builds in code a black full-screen ViewPager with an "n / total" label at the bottom. The photo
 * list is parsed once in onCreate and then shared by the adapter and the label. A missing or
 * unreadable list closes the screen before any view is made. Pages are created and dropped on
 * demand, each loading its image through AQuery, and the label follows every page change.
 */
package org.welnedor.android.taxi;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows photos full screen, one page each, swiped sideways. Extras: "map", a JSON array of photo
 * URLs, and "position", the page to open on. A tap on a photo closes the screen.
 */
public class FullscreenPhotoActivity extends AppCompatActivity {

    /**
     * Set once in onCreate and read by the adapter and showIndicator; it is never null after
     * parsing.
     */
    private JSONArray photos;
    private TextView indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        try {
            // A missing extra passes null to the parser, which is why NullPointerException is
            // caught next to JSONException.
            photos = new JSONArray(getIntent().getStringExtra("map"));
        } catch (JSONException | NullPointerException e) {
            photos = new JSONArray();
        }
        // The return comes before setContentView, so nothing is built for an empty list.
        if (photos.length() == 0) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        ViewPager pager = new ViewPager(this);
        // Views without an id do not save their state, so the id lets the current page survive
        // recreation.
        pager.setId(R.id.pager);
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicator = new TextView(this);
        indicator.setTextColor(Color.WHITE);
        // 16 dp in pixels; on a density of 2.0 that is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        indicator.setPadding(pad, pad, pad, pad);
        // With a single photo "1 / 1" would add nothing, so the label is hidden.
        indicator.setVisibility(photos.length() > 1 ? View.VISIBLE : View.GONE);
        root.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);

        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photos.length();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own ImageView, as returned by instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(FullscreenPhotoActivity.this);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The two true flags are AQuery's memory and file cache switches.
                new AQuery(iv).image(photos.optString(position), true, true);
                iv.setOnClickListener(v -> finish());
                container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        // Clamps the requested page into range: with 5 photos a position of 9 becomes 4 and -1
        // becomes 0.
        int position = Math.max(0, Math.min(getIntent().getIntExtra("position", 0), photos.length() - 1));
        // False jumps straight to the page instead of animating a scroll to it.
        pager.setCurrentItem(position, false);
        // setCurrentItem does not report the page already showing (position 0 on a fresh pager),
        // so the label is set by hand here.
        showIndicator(position);
    }

    private void showIndicator(int position) {
        // Position is 0-based: the first of 3 photos reads "1 / 3".
        indicator.setText((position + 1) + " / " + photos.length());
    }
}
