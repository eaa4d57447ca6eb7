// Stand-in for AQuery 0.25.9's Constants (shadows it): its constants plus HTTP_PUT (= METHOD_PUT).
package com.androidquery.util;

/**
 * SDK_INT is the only member not fixed at compile time: it is read from Build.VERSION.SDK_INT when
 * the interface is first initialized.
 */
public interface Constants {
    String VERSION = "0.25.9";
    int LAYER_TYPE_SOFTWARE = 1;
    int LAYER_TYPE_HARDWARE = 2;
    int FLAG_HARDWARE_ACCELERATED = 16777216;
    int FLAG_ACTIVITY_NO_ANIMATION = 65536;
    int OVER_SCROLL_ALWAYS = 0;
    int OVER_SCROLL_IF_CONTENT_SCROLLS = 1;
    int OVER_SCROLL_NEVER = 2;
    int INVISIBLE = -1;
    int GONE = -2;
    int PRESET = -3;
    int FADE_IN = -1;
    int FADE_IN_NETWORK = -2;
    int FADE_IN_FILE = -3;
    int CACHE_DEFAULT = 0;
    int CACHE_PERSISTENT = 1;
    int METHOD_GET = 0;
    int METHOD_POST = 1;
    int METHOD_DELETE = 2;
    int METHOD_PUT = 3;
    int METHOD_DETECT = 4;
    int HTTP_PUT = METHOD_PUT;
    int TAG_URL = 1090453505;
    int TAG_SCROLL_LISTENER = 1090453506;
    int TAG_LAYOUT = 1090453507;
    int TAG_NUM = 1090453508;
    float RATIO_PRESERVE = 3.4028235E38f;
    float ANCHOR_DYNAMIC = 3.4028235E38f;
    String ACTIVE_ACCOUNT = "aq.account";
    String AUTH_READER = "g.reader";
    String AUTH_PICASA = "g.lh2";
    String AUTH_SPREADSHEETS = "g.wise";
    String AUTH_DOC_LIST = "g.writely";
    String AUTH_YOUTUBE = "g.youtube";
    String AUTH_ANALYTICS = "g.analytics";
    String AUTH_BLOGGER = "g.blogger";
    String AUTH_CALENDAR = "g.cl";
    String AUTH_CONTACTS = "g.cp";
    String AUTH_MAPS = "g.local";
    String POST_ENTITY = "%entity";
    int SDK_INT = android.os.Build.VERSION.SDK_INT;
}
