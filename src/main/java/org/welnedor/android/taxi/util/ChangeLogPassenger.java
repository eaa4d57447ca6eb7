/*
 * Builds change-log dialogs by comparing the app's current version code with the last one stored
 * in shared preferences. The constructor reads both once. isFirstRun and isFirstRunEver let the
 * caller decide whether to show anything, and getLogDialog lists the releases newer than the
 * stored code. Its OK button, like skipLogDialog, stores the current code. getLogHtml merges both
 * XML resources into a SparseArray keyed by version code, where the second read overrides the
 * first, and then emits the releases newest first.
 */
package org.welnedor.android.taxi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.PackageInfoCompat;

import org.welnedor.android.taxi.R;
import org.xmlpull.v1.XmlPullParser;

import timber.log.Timber;

/**
 * The passenger app's change log, shown once after an update. The releases come from
 * res/xml/changelog_passenger_master.xml, with the entries of res/xml/changelog_passenger.xml (the
 * translated copy) taking the place of a master release of the same versioncode:
 * {@code <changelog><release version="2.1.3" versioncode="2139"><change>text</change></release></changelog>}.
 * The version code last seen is kept in the "changelog" preferences.
 */
public class ChangeLogPassenger {
    private static final String PREFS = "changelog";
    private static final String KEY_LAST_VERSION = "passenger_last_version_code";
    /**
     * Used when nothing was ever saved and for the current code when package info is missing; it
     * is below every real version code.
     */
    private static final int NO_VERSION = -1;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    /**
     * Read only once. skipLogDialog does not update it, so this object keeps reporting a first run
     * until it is recreated.
     */
    private final int mLastVersionCode;
    private int mCurrentVersionCode;

    public ChangeLogPassenger(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mLastVersionCode = mPrefs.getInt(KEY_LAST_VERSION, NO_VERSION);
        try {
            // The long version code is narrowed to an int.
            mCurrentVersionCode = (int) PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            mCurrentVersionCode = NO_VERSION;
            Timber.e(e, "No package info");
        }
    }

    /** True when this version has not been seen yet (also on the very first run). */
    public boolean isFirstRun() {
        // Example: last 2130 and current 2139 give true. Without package info the current code is
        // -1, so this is never true.
        return mLastVersionCode < mCurrentVersionCode;
    }

    /** True when no version was ever seen: a fresh install. */
    public boolean isFirstRunEver() {
        return mLastVersionCode == NO_VERSION;
    }

    /** Marks the current version as seen, so the log isn't offered again until the next update. */
    public void skipLogDialog() {
        // apply writes asynchronously, but the value is visible to later reads of the same
        // preferences at once.
        mPrefs.edit().putInt(KEY_LAST_VERSION, mCurrentVersionCode).apply();
    }

    /** The releases newer than the last version seen; "show full" opens the whole log. */
    public AlertDialog getLogDialog() {
        return buildDialog(false);
    }

    public AlertDialog getFullLogDialog() {
        return buildDialog(true);
    }

    private AlertDialog buildDialog(boolean full) {
        // 16 dp converted to pixels for the current screen density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                mContext.getResources().getDisplayMetrics());
        TextView text = new TextView(mContext);
        text.setPadding(padding, padding, padding, padding);
        // The HTML holds only h3 headings, bullet entities and br tags; readReleases escapes the
        // release texts.
        text.setText(Html.fromHtml(getLogHtml(full)));
        ScrollView scroll = new ScrollView(mContext);
        scroll.addView(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(full ? R.string.changelog_full_title : R.string.changelog_title)
                .setView(scroll)
                .setPositiveButton(R.string.changelog_ok_button, (dialog, which) -> skipLogDialog());
        if (!full) {
            // Show full opens a second dialog with every release; the pressed button closes this
            // one.
            builder.setNegativeButton(R.string.changelog_show_full, (dialog, which) -> getFullLogDialog().show());
        }
        return builder.create();
    }

    /** The releases (all, or those after the last version seen), newest first, as HTML. */
    String getLogHtml(boolean full) {
        // SparseArray keeps its keys in ascending order, so walking from the end gives the newest
        // release first.
        SparseArray<String> releases = new SparseArray<>();
        readReleases(R.xml.changelog_passenger_master, releases);
        // Read second, so a translated release replaces the master release with the same version
        // code. Releases found only in the master stay.
        readReleases(R.xml.changelog_passenger, releases);
        StringBuilder html = new StringBuilder();
        for (int i = releases.size() - 1; i >= 0; i--) {
            // Example: with last seen 2130 and releases 2120, 2139 and 2145, the output is 2145
            // then 2139. On a fresh install the last code is -1, so every release shows.
            if (full || releases.keyAt(i) > mLastVersionCode) {
                html.append(releases.valueAt(i));
            }
        }
        return html.toString();
    }

    /** Puts each release of the xml resource into {@code releases} by version code, as HTML. */
    private void readReleases(int xmlId, SparseArray<String> releases) {
        XmlResourceParser parser = null;
        try {
            parser = mContext.getResources().getXml(xmlId);
            // A release without a versioncode attribute gets 0 and is stored under key 0.
            int versionCode = 0;
            StringBuilder release = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "release".equals(parser.getName())) {
                    versionCode = parser.getAttributeIntValue(null, "versioncode", 0);
                    String version = parser.getAttributeValue(null, "version");
                    // When the version attribute is missing, the version code is used as the
                    // heading text.
                    release = new StringBuilder("<h3>")
                            .append(TextUtils.htmlEncode(mContext.getString(R.string.changelog_version_format,
                                    version == null ? String.valueOf(versionCode) : version)))
                            .append("</h3>");
                } else if (event == XmlPullParser.START_TAG && "change".equals(parser.getName()) && release != null) {
                    // nextText reads the element's text and moves the parser to its end tag.
                    release.append("&#8226; ").append(TextUtils.htmlEncode(parser.nextText().trim())).append("<br>");
                } else if (event == XmlPullParser.END_TAG && "release".equals(parser.getName()) && release != null) {
                    // When one file repeats a version code, the later release wins.
                    releases.put(versionCode, release.toString());
                    release = null;
                }
            }
        } catch (Resources.NotFoundException e) {
            // A missing resource is only logged, and the releases from the other file still show.
            Timber.w("No change log resource %x", xmlId);
        } catch (Exception e) {
            // A parse error keeps the releases finished before it and drops the one being read.
            Timber.e(e, "Bad change log resource %x", xmlId);
        } finally {
            if (parser != null) {
                // Closing releases the parser's hold on the compiled XML resource.
                parser.close();
            }
        }
    }
}
