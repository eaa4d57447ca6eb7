/*
 * Builds public Graph API profile picture URLs for a profile id, in large or normal size,
 * inserting the id as given.
 */
package org.welnedor.android.taxi.util;

public class FacebookUtil {
    public static String pictureLarge(String fbProfileId) {
        return String.format("https://graph.facebook.com/%s/picture?type=large", fbProfileId);
    }

    public static String pictureNormal(String fbProfileId) {
        return String.format("https://graph.facebook.com/%s/picture?type=normal", fbProfileId);
    }
}
