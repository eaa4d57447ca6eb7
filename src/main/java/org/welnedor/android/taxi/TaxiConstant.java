/*
 * Groups fixed values that other classes read: numeric thresholds, image resolution limits,
 * account status codes, notification ids, help and policy links, contact addresses, a refund
 * window in days, an ad app id and a minimum alarm time in milliseconds.
 */
package org.welnedor.android.taxi;

public class TaxiConstant {

    public static final int ESTIMATE_INFO_THRESHOLD = 500;
    public static final int DONATE_AD_FREE_THRESHOLD = 100;
    public static final int DRIVER_STORE_THRESHOLD = 300;
    public static final int PRIORITY_EXPOSURE_THRESHOLD = 1;
    public static final int DONATE_MESSAGE_TEMPLATE_THRESHOLD = 500;

   public static final int RESOLUTION_PHOTO = 960;
   public static final int RESOLUTION_AVATAR = 960;
   public static final int RESOLUTION_VALIDATION = 960;
   public static final int RESOLUTION_VALIDATION_ID = 1440;
   public static final int STATUS_BLOCKED = 2;
   public static final int STATUS_WARNING = 1;

    /**
     * The two notification ids differ so that posting one never replaces the other, since Android
     * replaces a shown notification when one is posted again with the same id.
     */
    public static final int NOTIFICATION_ID_NPS = 1;
    public static final int NOTIFICATION_ID_DRIVER_ALARM = 2;

   public static final String AGREEMENT_URL = "https://taxiapp.example/policy_mobile.htm";
   public static final String CONTACT_EMAIL[] = {"contact@taxiapp.example"};
   public static final String CONTACT_CC[] = {"support@taxiapp.example"};
   public static final String OSM_COPYRIGHT_URL = "https://www.openstreetmap.org/copyright";
   public static final String SOUNDS_COPYRIGHT_URL = "https://notificationsounds.com/";
   public static final String QA_URL = "https://taxiapp.example/faq/";
    public static final String QA_PRIORITY_EXPOSURE_URL = "https://taxiapp.example/faq/wg6uS5sw";
   public static final String PAYMENT_SERVICE_README = "https://taxiapp.example/faq/lJd5ICf4";
   public static final String PAYMENT_SERVICE_STREET_README = "https://taxiapp.example/faq/fzNeaJ0y";
   public static final String PAYMENT_SERVICE_DOC = "https://taxiapp.example/faq/tTcCZeIb";
   /**
    * DriverPaymentHistoryAdapter turns this into 90 × 86,400,000 = 7,776,000,000 ms and hides a
    * payment's refund button once the payment is at least that old.
    */
   public static final int REFUND_MAX_DAYS = 90;

    public static final String AD_APP_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";

    public static final long MIN_ALARM_TIME = 3600000; // 1 hour

}
