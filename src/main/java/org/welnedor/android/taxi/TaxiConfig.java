package org.welnedor.android.taxi;

/**
 * Throttle intervals, in milliseconds (callers compare them with differences of
 * System.currentTimeMillis()).
 */
public class TaxiConfig {

    /** At most one flexible "new version" prompt a day (ChooseRole). */
    public static final long CHK_USER_APP_UPDATE_TIME_INTERVAL = 24 * 60 * 60 * 1000L;

    /** The driver's system-message list is checked for new messages at most every 30 minutes. */
    public static final long CHK_DRIVER_SYSTEM_MESSAGE_TIME_INTERVAL = 30 * 60 * 1000L;
}
