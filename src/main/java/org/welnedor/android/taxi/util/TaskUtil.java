/*
 * Static helpers that read task JSON (type, times, addresses, location, pricing, notes) and turn
 * it into values and display text. getTaskType classifies a task, and getTaskTime and the address
 * helpers branch on its result. getNoteInList builds text from getNote, which uses getTagDetail;
 * getTagDetail in turn may defer to getBabySeatTagDetail. The time checks treat stored timestamps
 * as milliseconds and compare them with System.currentTimeMillis.
 */
package org.welnedor.android.taxi.util;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.util.JSONUtil;

public class TaskUtil {
    protected static final String TAG = TaskUtil.class.getSimpleName();

    /**
     * getTaskType returns one of these four strings, and callers compare against them with equals.
     */
    public static String TASK_SPEEDY = "SPEEDY", TASK_AIRPORT = "AIRPORT", TASK_RESERVATION = "RESERVATION", TASK_SPECIFY = "SPECIFIED";
    public static String REPORT_CATEGORY_NO_SHOW = "no_show", REPORT_CATEGORY_OTHER = "other",
            REPORT_CATEGORY_UNEXPECTED_CANCEL = "unexpected_cancel", REPORT_CATEGORY_WRONG_CAR = "wrong_car";

    /**
     * 1000*60*60*24 = 86,400,000 ms, i.e. 24 hours.
     */
    private final static long TASK_EXPIRED_TIME = 1000 * 60 * 60 * 24;
    private final static long COMMENT_DELAY_TIME = 1000 * 60 * 60 * 24;
    /**
     * 1000*60*30 = 1,800,000 ms, i.e. 30 minutes.
     */
    private static long PICKUP_IS_COMING_TIME = 1000 * 60 * 30; // 距離提早通知時間
    /**
     * Keeps at most one decimal with no required integer digit, so 3.46 prints as "3.5" and 0.46
     * as ".5".
     */
    private static DecimalFormat distanceFormatter = new DecimalFormat("##.#");


    public static boolean isReservation(JSONObject task) {
        return task.optBoolean("reservation");
    }

    /**
     * Keeps a task when its tag is null or missing (isNull covers both), when the driver's tag
     * contains it, or when it is "credit-card" and the driver supports in-app payment. A new array
     * is returned.
     */
    public static JSONArray filterTaskByDriverTag(Driver driver, JSONArray tasks) {
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject object = tasks.optJSONObject(i);
            String tag = object.optString("tag");
            if (object.isNull("tag") || driver.getTag().contains(tag) || (tag.equals("credit-card") && driver.isInappPayment())) {
                filtered.put(object);
            }
        }
        return filtered;
    }

    public static JSONArray filterHiddenTask(TaxiApp app, JSONArray tasks) {
        return JSONUtil.filter(tasks, object -> !app.isTaskHidden(object.optString("id")));
    }

    /**
     * The checks run in order: a "SPECIFIED" type wins even if reservation is true. A reservation
     * becomes AIRPORT only when reservation_detail has airport true. Anything that is not a
     * reservation counts as SPEEDY.
     */
    public static String getTaskType(JSONObject taskInfo) {
        String taskNonReservation = taskInfo.optString("type");

        if (taskNonReservation.equals("SPECIFIED")) {
            return TASK_SPECIFY;
        } else if (taskInfo.optBoolean("reservation")) {
            if (!taskInfo.isNull("reservation_detail") && taskInfo.optJSONObject("reservation_detail").optBoolean("airport")) {
                return TASK_AIRPORT;
            } else {
                return TASK_RESERVATION;
            }
        } else {
            return TASK_SPEEDY;
        }
    }

    /**
     * Speedy tasks use create_at. Every other type reads pick_up.time, so those tasks need a
     * pick_up object.
     */
    public static long getTaskTime(JSONObject taskInfo) {
        long taskTime;
        if (getTaskType(taskInfo).equals(TASK_SPEEDY)) {
            taskTime = taskInfo.optLong("create_at");
        } else {
            taskTime = taskInfo.optJSONObject("pick_up").optLong("time");
        }

        return taskTime;
    }

    public static String getNoteInList(Context context, JSONObject taskInfo) {
        // Joins the notes with a full-width comma.
        return TextUtils.join("，", getNote(context, taskInfo));
    }

    /**
     * Notes are added in this order: tag with its detail, budget, extra tips, seat count,
     * free-text note.
     */
    private static ArrayList<String> getNote(Context context, JSONObject taskInfo) {
        ArrayList<String> note = new ArrayList<>();

        Log.d(TAG, "getNote:" + taskInfo.optString("payment_preference"));
        String tag = taskInfo.optString("tag");
        if (!(taskInfo.isNull("tag") || tag.isEmpty())) {
            String tagDetail = getTagDetail(context, taskInfo);
            // baby-seat always gets "：" plus the detail, even when the detail is empty. Other tags
            // drop the separator when there is no detail.
            if (tag.equals("baby-seat")) {
                note.add(TagUtil.getStringFromTag(context, tag) + "：" + tagDetail);
            } else if (tagDetail.isEmpty()) {
                note.add(TagUtil.getStringFromTag(context, tag));
            } else {
                note.add(TagUtil.getStringFromTag(context, tag) + "：" + tagDetail);
            }
        }


        // Uses has, so a budget of 0 is still shown when the key exists.
        if (!taskInfo.isNull("reservation_detail") && taskInfo.optJSONObject("reservation_detail").has("budget")) {
            int budget = taskInfo.optJSONObject("reservation_detail").optInt("budget");
            note.add(context.getString(R.string.task_budget, budget));
        }


        String extra = taskInfo.optString("extra");
        if (!(taskInfo.isNull("extra") || extra.isEmpty())) {
            note.add(context.getString(R.string.extra_tips) + extra);
        }

        // Only counts above 4 are shown: 5 seats adds a note, 4 adds nothing.
        if (taskInfo.optInt("seats") > 4) {
            int passengerCount = taskInfo.optInt("seats");
            note.add(context.getString(R.string.passenger_seats_count, passengerCount));
        }

        // optString gives "" for a missing note, so nothing is added.
        String userDefinedNote = taskInfo.optString("note");
        if (!userDefinedNote.isEmpty()) {
            note.add(userDefinedNote);
        }

        return note;
    }

    /**
     * Each later block overwrites tagDetail. Pet detail applies only when the tag's label equals
     * the pet-friendly label. baby_seat_option replaces it, and baby_seat_option2 replaces that,
     * whatever the tag is.
     */
    public static String getTagDetail(Context context, JSONObject taskInfo) {
        String tagDetail = "";
        String tag = taskInfo.optString("tag");
        String tagString = "";
        if (!taskInfo.isNull("tag") && !tag.isEmpty()) {
            tagString = TagUtil.getStringFromTag(context, tag);
        }

        if (!taskInfo.isNull("reservation_detail")) {
            if (!taskInfo.optJSONObject("reservation_detail").isNull("pet_option") && tagString.equals(context.getString(R.string.tag_pet_friendly))) {
                String petOptionType = "", petOptionSize = "", petOptionInACage = "";
                JSONObject petOption = taskInfo.optJSONObject("reservation_detail").optJSONObject("pet_option");
                String type = petOption.optString("type");
                switch (type) {
                    case "dog":
                        petOptionType = context.getString(R.string.pet_type_dog);
                        break;
                    case "cat":
                        petOptionType = context.getString(R.string.pet_type_cat);
                        break;
                    case "others":
                        petOptionType = context.getString(R.string.pet_type_others);
                        break;
                }

                String size = petOption.optString("size");
                switch (size) {
                    case "s":
                        petOptionSize = context.getString(R.string.pet_size_small_name);
                        break;
                    case "m":
                        petOptionSize = context.getString(R.string.pet_size_medium_name);
                        break;
                    case "l":
                        petOptionSize = context.getString(R.string.pet_size_large_name);
                        break;
                }

                boolean isInACage = petOption.optBoolean("in_cage");
                if (isInACage) {
                    petOptionInACage = context.getString(R.string.pet_in_a_cage_yes);
                } else {
                    petOptionInACage = context.getString(R.string.pet_in_a_cage_no);
                }
                tagDetail = petOptionSize + "，" + petOptionType + "，" + petOptionInACage;
            }

            if (!taskInfo.optJSONObject("reservation_detail").isNull("baby_seat_option")) {
                String babyAge = taskInfo.optJSONObject("reservation_detail").optJSONObject("baby_seat_option").optString("age");
                // An age other than "0", "1" or "4" leaves any earlier detail in place.
                switch (babyAge) {
                    case "0":
                        tagDetail = context.getString(R.string.age_0_to_1);
                        break;
                    case "1":
                        tagDetail = context.getString(R.string.age_1_to_4);
                        break;
                    case "4":
                        tagDetail = context.getString(R.string.age_4_to_12);
                        break;
                }
            }
            if (!taskInfo.optJSONObject("reservation_detail").isNull("baby_seat_option2")) {
                tagDetail = getBabySeatTagDetail(context, taskInfo);
            }
        }

        return tagDetail;
    }

    /**
     * Needs reservation_detail.baby_seat_option2 to exist, as getTagDetail checks before calling.
     * It adds a "2" age bucket, and unknown ages give "".
     */
    public static String getBabySeatTagDetail(Context context, JSONObject taskInfo) {
        String tagDetail;
        String babyAge = taskInfo.optJSONObject("reservation_detail").optJSONObject("baby_seat_option2").optString("age");
        switch (babyAge) {
            case "0":
                tagDetail = context.getString(R.string.baby_0_1_seat);
                break;
            case "1":
                tagDetail = context.getString(R.string.baby_1_2_seat);
                break;
            case "2":
                tagDetail = context.getString(R.string.baby_2_4_seat);
                break;
            case "4":
                tagDetail = context.getString(R.string.baby_4_12_seat);
                break;
            default:
                tagDetail = "";
                break;
        }

        return tagDetail;
    }

    /**
     * Also true when the pickup time has already passed. Example: 10 minutes ago gives -600,000 <
     * 1,800,000. The time comes from getTaskTime, so a speedy task that has pick_up is judged by
     * create_at.
     */
    public static boolean isPickupTimeIsComing(JSONObject taskInfo) {
        return taskInfo.optJSONObject("pick_up") != null && (getTaskTime(taskInfo) - System.currentTimeMillis()) < PICKUP_IS_COMING_TIME;
    }

    /**
     * Returns the largest create_at, or 0 for an empty array or a missing field.
     */
    public static long getLastCreateTime(JSONArray taskInfo) {
        long latestCreateTime = 0;
        for (int i = 0; i < taskInfo.length(); i++) {
            long taskCreateTime = taskInfo.optJSONObject(i).optLong("create_at");
            if (taskCreateTime > latestCreateTime) {
                latestCreateTime = taskCreateTime;
            }
        }
        return latestCreateTime;
    }

    /**
     * Same scan as getLastCreateTime, using update_at.
     */
    public static long getLastUpdateTime(JSONArray taskInfo) {
        long lastUpdateTime = 0;
        for (int i = 0; i < taskInfo.length(); i++) {
            long updateTime = taskInfo.optJSONObject(i).optLong("update_at");
            if (updateTime > lastUpdateTime) {
                lastUpdateTime = updateTime;
            }
        }
        return lastUpdateTime;
    }

    /**
     * A non-zero quoted price takes priority, then an extra above 0, otherwise meter pricing.
     */
    public static String getReservationChargingMethod(Context context, JSONObject taskInfo) {
        int quotedPrice = taskInfo.optInt("quoted_price");
        int extra = taskInfo.optInt("extra");
        if (quotedPrice != 0) {
            return context.getResources().getString(R.string.quoted_price_short, Integer.toString(quotedPrice));
        } else if (extra > 0) {
            return context.getResources().getString(R.string.reservation_driver_meter_extra, extra);
        } else {
            return context.getResources().getString(R.string.charging_methods_meter);
        }
    }

    /**
     * A null or missing extra, or one of 0 or less, gives plain meter pricing.
     */
    public static String getInstantChargingMethod(Context context,JSONObject taskInfo){
        if(!taskInfo.isNull("extra")){
            int extra = taskInfo.optInt("extra");
            if (extra > 0) {
                return context.getResources().getString(R.string.reservation_driver_meter_extra, extra);
            } else {
                return context.getResources().getString(R.string.charging_methods_meter);
            }
        }else{
            return context.getResources().getString(R.string.charging_methods_meter);
        }
    }

    private static String getPartialAddress(String address) {
        return address;
    }

    public static String getPartialStartAddress(JSONObject taskInfo) {
        String result = "";
        JSONObject target = taskInfo.optJSONObject("pick_up");
        if (target != null) {
            if (getTaskType(taskInfo).equals(TASK_SPECIFY)) {
                result = target.optString("text").trim();
            } else {
                result = getPartialAddress(target.optString("text").trim());
            }
        }
        return result;
    }

    /**
     * Defaults to the "end location not set" text when the task has no "to" object.
     */
    public static String getPartialToAddress(Context context, JSONObject taskInfo) {
        String result = context.getString(R.string.task_info_end_location_not_set);
        JSONObject to = taskInfo.optJSONObject("to");
        if (to != null) {
            if (getTaskType(taskInfo).equals(TASK_SPECIFY)) {
                result = to.optString("text").trim();
            } else {
                result = getPartialAddress(to.optString("text").trim());
            }
        }
        return result;
    }

    /**
     * Returns null for a null task or one without loc. A missing lat or lng becomes NaN through
     * optDouble.
     */
    public static Location getLocation(JSONObject taskInfo) {

        if (taskInfo != null) {
            JSONObject loc = taskInfo.optJSONObject("loc");
            if (loc != null) {
                Location taskLocation = new Location("place");
                taskLocation.setLatitude(loc.optDouble("lat"));
                taskLocation.setLongitude(loc.optDouble("lng"));
                return taskLocation;
            }
        }
        return null;
    }


    /**
     * Rounds half up to three decimals, e.g. 2.71828 becomes 2.718. new BigDecimal(double) uses
     * the exact binary value, so 1.2345, which is stored slightly below that, gives 1.234.
     */
    public static double truncate(double d) {
        return new BigDecimal(d).setScale(3, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Requires taskInfo.loc. Example: distanceTo returns 3460 m, /1000 gives 3.46 km, which is
     * formatted as "3.5".
     */
    public static String getFormattedDistance(JSONObject taskInfo, Location myLocation) {
        Location taskLocation = new Location("taxi");
        taskLocation.setLatitude(taskInfo.optJSONObject("loc").optDouble("lat"));
        taskLocation.setLongitude(taskInfo.optJSONObject("loc").optDouble("lng"));
        float distance = (myLocation.distanceTo(taskLocation)) / 1000;

        return distanceFormatter.format(distance);
    }

    /**
     * Exactly 24 hours gives false. A missing update_at reads as 0, so the result is true.
     */
    public static boolean isCommentDelayFinish(JSONObject taskInfo) {
        long updateTime = taskInfo.optLong("update_at");
        if (System.currentTimeMillis() - updateTime > COMMENT_DELAY_TIME) {
            return true;
        }
        return false;
    }


    /**
     * Uses the same 24-hour length as isCommentDelayFinish, so both return the same result for the
     * same task.
     */
    public static boolean isTaskExpired(JSONObject taskInfo) {
        long updateTime = taskInfo.optLong("update_at");
        if (System.currentTimeMillis() - updateTime > TASK_EXPIRED_TIME) {
            return true;
        }
        return false;
    }

    public static boolean isAcceptProposeExtra(JSONObject taskInfo) {
        return !taskInfo.isNull("reservation_detail") && taskInfo.optJSONObject("reservation_detail").optBoolean("accept_propose_extra");
    }

    public static boolean isDriverPropose(JSONObject taskInfo) {
        return !taskInfo.isNull("reservation_detail") && taskInfo.optJSONObject("reservation_detail").optBoolean("driver_propose");
    }

    /**
     * True when either reservation_detail flag is set.
     */
    public static boolean isAcceptPropose(JSONObject taskInfo) {
        return isAcceptProposeExtra(taskInfo) || isDriverPropose(taskInfo);
    }

    public static Location obfuscate(Location location) {
        return location;
    }
}
