/*
 * Fills shared views from driver or user data. Both setDriverAvatar overloads pick a photo URL and
 * end in showAvatar. getEstimateTime formats minutes as text. The rank methods pass showRank the
 * JSON keys and view ids of either rating block. Every method is static, and the only state is the
 * shared number format.
 */
package org.welnedor.android.taxi.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.androidquery.AQuery;

import java.text.DecimalFormat;

import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.model.Driver;

/**
 * View helpers shared by the driver cards, lists and dialogs: the driver's avatar, the arrival
 * estimate text and the average-rating block (textViewAvgRank, textViewNumberOfRanks,
 * textViewNoRanks, and their _unique twins on the driver profile).
 */
public class LayoutUtil {

    /** One decimal place: 4.36 shows as "4.4", 5 as "5.0". */
    private static final DecimalFormat RANK_FORMAT = new DecimalFormat("0.0");

    /**
     * Loads the driver's photo (photo.photo of the driver JSON), else the Facebook picture of an
     * "fb_" account, else shows the placeholder. A null view or driver shows nothing new.
     */
    public static void setDriverAvatar(ImageView imageView, JSONObject driver) {
        if (imageView == null || driver == null) {
            return;
        }
        String photo = null;
        JSONObject photoObj = driver.optJSONObject("photo");
        // An explicit JSON null photo leaves photo null instead of becoming text through
        // optString.
        if (photoObj != null && !photoObj.isNull("photo")) {
            photo = photoObj.optString("photo");
        }
        // optString gives an empty string when the id is missing.
        showAvatar(imageView, driver.optString("id"), photo);
    }

    public static void setDriverAvatar(ImageView imageView, Driver driver) {
        if (imageView == null || driver == null) {
            return;
        }
        showAvatar(imageView, driver.getId(), driver.getPhoto());
    }

    private static void showAvatar(ImageView imageView, String id, String photo) {
        String url = photo;
        // Example: an id of "fb_123" with no photo asks FacebookUtil for the picture of account
        // 123.
        if (TextUtils.isEmpty(url) && id != null && TaxiUtil.isFacebookAccount(id)) {
            url = FacebookUtil.pictureNormal(id.substring("fb_".length()));
        }
        // The placeholder is set first, so a reused view never keeps the previous person's picture
        // while loading or when there is no URL.
        imageView.setImageResource(R.drawable.img_profile_placeholder);
        if (!TextUtils.isEmpty(url)) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Memory and file caching are on, no target width is set, and the placeholder is the
            // fallback when loading fails.
            new AQuery(imageView).image(url, true, true, 0, R.drawable.img_profile_placeholder);
        }
    }

    /**
     * The arrival estimate in minutes as text, e.g. 25 → "25 min", 90 → "1 h 30 min" (from
     * estimate_time_minute / estimate_time_hour_minute). Returns null for 0 or less, which the
     * callers take as "no estimate".
     */
    public static String getEstimateTime(Context context, int minutes) {
        if (minutes <= 0) {
            return null;
        }
        // Example: 90 gives hours = 1 and 90 % 60 = 30; 45 gives hours = 0 and the minute-only
        // text.
        int hours = minutes / 60;
        if (hours > 0) {
            return context.getString(R.string.estimate_time_hour_minute, hours, minutes % 60);
        }
        return context.getString(R.string.estimate_time_minute, minutes);
    }

    /** The average rating of a driver or passenger (avg_rank, rank_count) on a card or row. */
    public static void setAvgRank(AQuery aq, JSONObject user) {
        showRank(aq, user, "avg_rank", "rank_count", R.id.textViewAvgRank, R.id.textViewNumberOfRanks,
                R.id.textViewNoRanks, R.string.review_count);
    }

    /** The driver profile's all-time rating block. */
    public static void setProfileAvgRank(AQuery aq, JSONObject driver) {
        // Uses the same keys and view ids as setAvgRank, so the profile's all-time block shares
        // the card's ids.
        setAvgRank(aq, driver);
    }

    /** The driver profile's rating counted once per passenger (avg_rank_unique, rank_count_unique). */
    public static void setProfileAvgRankUnique(AQuery aq, JSONObject driver) {
        showRank(aq, driver, "avg_rank_unique", "rank_count_unique", R.id.textViewAvgRank_unique,
                R.id.textViewNumberOfRanks_unique, R.id.textViewNoRanks_unique, R.string.review_unique_count);
    }

    /** With no ratings (count 0, or no JSON) only the "no rating" text shows. */
    private static void showRank(AQuery aq, JSONObject json, String rankKey, String countKey, int avgId,
            int countId, int noRankId, int countText) {
        // optInt returns 0 for a missing key, so an absent count behaves like no ratings.
        int count = json == null ? 0 : json.optInt(countKey);
        if (count > 0) {
            // A missing average defaults to 0 and shows as "0.0".
            aq.id(avgId).text(RANK_FORMAT.format(json.optDouble(rankKey, 0))).visible();
            // Example: a count of 12 fills the count text's format with "12".
            aq.id(countId).text(countText, String.valueOf(count)).visible();
            aq.id(noRankId).gone();
        } else {
            aq.id(avgId).gone();
            aq.id(countId).gone();
            aq.id(noRankId).visible();
        }
    }
}
