/*
 * Turns tag keys into localized labels by looking up a string resource named "tag_" plus the key
 * with hyphens changed to underscores. It finds a tag's position in the R.array.tags resource by
 * comparing those labels. Both tag arrays start with null, which getStringFromTag turns into the
 * general label.
 */
package org.welnedor.android.taxi.util;

import android.content.Context;

import org.welnedor.android.taxi.R;

public class TagUtil {
    public static final String[] TAGS = {null, "no-smoking", "pet-friendly", "cargo", "baby-seat", "new-car", "woman-driver",
            "wheelchair-friendly", "disabled-friendly", "air-purifier", "credit-card",
            "easycard", "short-distance-acceptable", "van", "micro-moving",
            "english-skill", "japanese-skill", "charter-service",
            "tourist-guide", "wifi", "jump-start", "fragrance-free", "designated-driver",
            "usb-charging", "karaoke"};

    /**
     * Same entries as TAGS with "airport-pick-up" added at index 13. From that index on, the same
     * tag sits one position later than in TAGS.
     */
    public static final String[] DRIVER_TAGS = {null, "no-smoking", "pet-friendly", "cargo", "baby-seat", "new-car", "woman-driver",
            "wheelchair-friendly", "disabled-friendly", "air-purifier", "credit-card",
            "easycard", "short-distance-acceptable", "airport-pick-up", "van", "micro-moving",
            "english-skill", "japanese-skill", "charter-service",
            "tourist-guide", "wifi", "jump-start", "fragrance-free", "designated-driver",
            "usb-charging", "karaoke"};
    public static final String[] TAGS_SYSTEM = {"brise-purifier"};

    public static String getStringFromTag(Context context, String tag) {
        if (tag == null) {
            return context.getString(R.string.tag_general);
        }
        // Example: "pet-friendly" becomes "tag_pet_friendly".
        String key = "tag_" + tag.replace("-", "_");
        // getIdentifier returns 0 when no such string exists, so the id > 0 check separates found
        // from missing.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (id > 0) {
            return context.getString(id);
        }
        // With no matching resource, the caller gets the underscored key, e.g. "pet_friendly",
        // instead of a label.
        return tag.replace("-", "_");
    }

    /**
     * Matches on the localized label, not the key, so the result depends on R.array.tags holding
     * exactly the same strings. The first equal entry wins. An empty tag or no match gives 0.
     */
    public static int getTagPosition(Context context, String tag) {
        if(!tag.isEmpty()){
            String tagString = getStringFromTag(context,tag);
            String[] stringArray = context.getResources().getStringArray(R.array.tags);
            for(int i=0;i<stringArray.length;i++){
                if(stringArray[i].equals(tagString)){
                    return i;
                }
            }
        }
        return 0;
    }
}
