/*
 * Helpers that classify user and driver JSON records, sort or regroup JSON arrays of drivers,
 * tasks, addresses and acknowledgements, and validate an ID string. A user counts as online only
 * when its location update is under half an hour old and its offline flag is unset, and
 * isOnlineAndAvailable also needs the available flag. The sorting and grouping methods turn these
 * checks and distance helpers into comparators or predicates, and hand the real work to
 * JSONUtil.sort, filter and join. Distances come from building an Android Location out of the
 * record's lat and lng fields and measuring it against a given location.
 */
package org.welnedor.android.taxi.util;

import android.content.Context;
import android.location.Location;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.util.JSONUtil;
import org.welnedor.util.func.Predicate;

public class TaxiUtil {

    /**
     * Drivers are told apart only by the prefix of their account id, so any other id, including
     * the empty string, is not a driver. The id must not be null, since startsWith is called on
     * it.
     */
    public static boolean isDriver(String id) {
        return isFacebookAccount(id) || isGoogleAccount(id);
    }  // function

    public static boolean isDriver(JSONObject user) {
        // optString yields an empty string when "id" is missing, so a user without an id is
        // reported as not a driver.
        return isDriver(user.optString("id"));
    }  // function

    public static boolean isGoogleAccount(String id) {
        return id.startsWith("google_");
    }  // function

    public static boolean isFacebookAccount(String id) {
        return id.startsWith("fb_");
    }  // function

    public static boolean isPartner(JSONObject user) {
        // optBoolean gives false when the flag is missing or is not a boolean.
        return user.optBoolean("partner");
    }  // function

    /**
     * @return value in hours
     */
    public static double getTimePastByHour(JSONObject user) {
        // The result is (now minus update_at) divided by 3,600,000 ms, so an update 15 minutes ago
        // gives 0.25. A missing or zero update_at gives Double.MAX_VALUE, so such a user never
        // passes the 0.5-hour checks.
        long timeMillis = getLocationUpdateTime(user);
        if (timeMillis != 0)
            return (System.currentTimeMillis() - timeMillis) / (double) (60 * 60 * 1000);
        else
            return Double.MAX_VALUE;
    }  // function

    public static long getLocationUpdateTime(JSONObject user) {
        return user.optLong("update_at");
    }  // function

    /**
     * user online location updated within 30 minutes
     */
    public static boolean isOnline(JSONObject user) {
        // 0.5 hours is the 30-minute window. A user who updated 20 minutes ago (about 0.33) but
        // has offline set to true is still not online.
        return getTimePastByHour(user) < 0.5 && isLoggedIn(user);
    }  // function

    public static boolean isAvailable(JSONObject user) {
        return user.optBoolean("available", false);
    }  // function

    public static boolean isLoggedIn(JSONObject user) {
        return !isOffline(user);
    }  // function

    public static boolean isOffline(JSONObject user) {
        // A missing offline flag reads as false, so users are logged in by default.
        return user.optBoolean("offline");
    }  // function

    public static boolean isOnlineAndAvailable(JSONObject user) {
        // This is the same test as isOnline plus the available flag. Both predicate classes below
        // and filterAvailable rely on it.
        return getTimePastByHour(user) < 0.5 && isAvailable(user) && isLoggedIn(user);
    }  // function

    public static Location toLocation(JSONObject user) {
        // Only latitude and longitude are set, and "taxi" is just the provider name. A missing lat
        // or lng comes back from optDouble as NaN.
        Location x = new Location("taxi");
        x.setLatitude(user.optDouble("lat"));
        x.setLongitude(user.optDouble("lng"));
        return x;
    }  // function

    public static int getDistance(JSONObject user, Location location) {
        // distanceTo returns metres as a float, and Math.round on a float returns an int, so 152.6
        // m becomes 153.
        return Math.round(location.distanceTo(toLocation(user)));
    }  // function

    public static JSONArray sortByDistance(JSONArray drivers, final Location location) {
        return JSONUtil.sort(drivers, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                // Drivers keep their coordinates under "loc", and each driver must carry that
                // object because toLocation reads from it directly. Subtracting the rounded metre
                // distances puts the nearest first. Surface distances stay far below the int
                // limit, so the difference cannot overflow.
                return getDistance(x.optJSONObject("loc"), location)
                         - getDistance(y.optJSONObject("loc"), location);
            }  // function
        });  // anonymous class
    }  // function

    public static JSONArray sortByTaskDistance(JSONArray tasks, final Location location) {
        return JSONUtil.sort(tasks, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                // Tasks are ranked by the distance to their pick-up point, so every task needs a
                // pick_up object that contains loc.
                return getDistance(x.optJSONObject("pick_up").optJSONObject("loc"), location)
                         - getDistance(y.optJSONObject("pick_up").optJSONObject("loc"), location);
            }  // function
        });  // anonymous class
    }  // function

    public static JSONArray sortByTaskPickupTime(JSONArray tasks) {
        return JSONUtil.sort(tasks, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                // The earliest pick-up time comes first. A missing time reads as 0 and sorts to
                // the front.
                return Long.compare(x.optJSONObject("pick_up").optLong("time"),
                        y.optJSONObject("pick_up").optLong("time"));
            }  // function
        });  // anonymous class
    }  // function

    public static JSONArray sortByTaskCreateTime(JSONArray tasks) {
        return JSONUtil.sort(tasks, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                // The arguments are swapped so that the newest create_at comes first.
                return Long.compare(y.optLong("create_at"), x.optLong("create_at"));
            }  // function
        });  // anonymous class
    }  // function

    public static JSONArray sortByTime(JSONArray drivers) {
        return JSONUtil.sort(drivers, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                // This is the same newest-first ordering as sortByTaskCreateTime, applied to a
                // driver list.
                return Long.compare(y.optLong("create_at"), x.optLong("create_at"));
            }  // function
        });  // anonymous class
    }  // function

    public static JSONArray moveOnlineDriversToTop(JSONArray drivers) {
        // The list is split with two complementary predicates, which puts drivers who are online
        // and available ahead of all the others. The two filtered arrays are then joined in that
        // order.
        return JSONUtil.join(JSONUtil.filter(drivers, new IsOnlineAndAvailable()),
                JSONUtil.filter(drivers, new IsNotOnlineAndAvailable()));
    }  // function

    /**
     * Wraps isOnlineAndAvailable so it can be passed to JSONUtil.filter.
     */
    public static class IsOnlineAndAvailable implements Predicate<JSONObject> {
        @Override
        public boolean test(JSONObject user) {
            return isOnlineAndAvailable(user);
        }  // function
    }  // inner class

    public static class IsNotOnlineAndAvailable implements Predicate<JSONObject> {
        @Override
        public boolean test(JSONObject user) {
            return !isOnlineAndAvailable(user);
        }  // function
    }  // inner class

     public static String getCarColorText(Context context, String code) {
        // Switching on a String needs a non-null code. Unknown codes are returned unchanged, so
        // any other color still shows its raw code.
        switch (code) {
            case "black":
                return context.getString(R.string.color_black);
            case "white":
                return context.getString(R.string.color_white);
            case "red":
                return context.getString(R.string.color_red);
            case "blue":
                return context.getString(R.string.color_blue);
            case "silver":
                return context.getString(R.string.color_silver);
            case "green":
                return context.getString(R.string.color_green);
            case "gray":
                return context.getString(R.string.color_gray);
            default:
                return code;
        }  // switch
    }  // function

    public static JSONArray sortHistoryAddressListByDistance(JSONArray addressList, final Location location) {
        return JSONUtil.sort(addressList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                // Unlike drivers, history entries hold lat and lng at their top level, so each
                // entry goes to getDistance directly.
                return getDistance(x, location) - getDistance(y, location);
            }  // function
        });  // anonymous class
    }  // function

    public static JSONArray orderAcceptanceListByStatus(JSONArray list) {
        // Acknowledgements are ordered in three groups: accepted first, then those with neither
        // timestamp set, then rejected.
        return JSONUtil.join(
                JSONUtil.filter(list, new IsAccepted()),
                JSONUtil.filter(list, new NoReply()),
                JSONUtil.filter(list, new IsRejected()));
    }  // function

    public static boolean isAccepted(JSONObject ack) {
        // isNull is true both for a missing key and for an explicit JSON null, so either one means
        // not accepted.
        return !ack.isNull("driver_accept_at");
    }  // function

    public static class IsAccepted implements Predicate<JSONObject> {
        @Override
        public boolean test(JSONObject user) {
            return isAccepted(user);
        }  // functionn
    }  // inner class

    public static class NoReply implements Predicate<JSONObject> {
        @Override
        public boolean test(JSONObject user) {
            // Matches entries where neither driver_accept_at nor driver_reject_at is set.
            return !isAccepted(user) && !isRejected(user);
        }  // functionn
    }  // inner class

    public static boolean isRejected(JSONObject ack) {
        return !ack.isNull("driver_reject_at");
    }  // function

    public static class IsRejected implements Predicate<JSONObject> {
        @Override
        public boolean test(JSONObject user) {
            return isRejected(user);
        }  // functionn
    }  // inner class

    public static JSONArray filterAvailable(JSONArray list) {
        // Keeps only the drivers that pass isOnlineAndAvailable at the moment of the call.
        return JSONUtil.filter(list, new IsOnlineAndAvailable());
    }  // function

    public static String getShortName(String name) {
        final int MAX_LENGTH = 10;
        // Names longer than 10 characters are cut to 10 and given a single ellipsis, so a
        // 14-character name becomes 11 characters. Names of 10 characters or fewer are returned
        // unchanged.
        return name.length() > MAX_LENGTH ? name.substring(0, MAX_LENGTH) + "\u2026" : name;
    }  // function

    public static boolean checkCardId(String s) {
        final char[] headEng = new char[] {'A','B','C','D','E','F','G','H','I','J','K',
                'L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
        final int[] headNum = new int[] {1,10,19,28,37,46,55,64,39,73,82,
                2,11,20,48,29,38,47,56,65,74,83,21,3,12,30};
        // The pattern requires one letter, then 1 or 2, then eight digits, so the binarySearch and
        // parseInt calls below cannot fail.
        if (!s.matches("[a-zA-Z][1-2][0-9]{8}"))
            return false;
        else {
            // transfer char to upper
            s = s.toUpperCase();
            // find alphabet address
            int adr = Arrays.binarySearch(headEng, s.charAt(0));  // 0~25, 'A' = 0
            // calculation of checksum
            int sum = 0;
            int nowDigit = 8;
            // Weights run from 8 down to 0, so the tenth character adds nothing here and is only
            // compared at the end. For "A123456789" the weighted sum is 120; adding headNum[0] of
            // 1 gives 121, mod 10 gives 1, and the check digit is (10-1)%10 = 9. That matches the
            // last character, so the result is true.
            for (int i = 1; i < 10; i++) {  // 1th~9th char calculation
                sum += nowDigit * Integer.parseInt(Character.toString(s.charAt(i)));
                nowDigit--;
            }  // for
            sum += headNum[adr];
            sum %= 10; // mod 10
            // The outer % 10 turns a remainder of 0 into check digit 0 rather than 10.
            int lastDigit = (10 - sum) % 10;
            // check last digit
            return Integer.parseInt(Character.toString(s.charAt(9))) == lastDigit;
        }  // if
    }  // function

}  // class
