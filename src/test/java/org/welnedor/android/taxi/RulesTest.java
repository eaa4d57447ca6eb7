/*
 * Checks the app's rules against fixed inputs: API URL building, the numeric input filter, task
 * type selection, fare estimates for day, night and a mapped area, pick-up area lookup from the
 * bundled map, and the route estimate read through the app's own AQuery callback. Every test is
 * independent and uses only `app` and the LAT/LNG position from the base test class.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.welnedor.android.taxi.geo.Geo2Area;
import org.welnedor.android.taxi.geo.GeoUtil;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.FareEstimateUtil;
import org.welnedor.android.taxi.util.InputFilterMinMax;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.util.ApiCallbackV4;

import java.util.concurrent.atomic.AtomicReference;

public class RulesTest extends AppTest {
    @Test
    public void urlsAreBuiltAsTheServerReadsThem() {
        // The base host is put in front and the {0} placeholder is kept. The coordinates use
        // Java's double text, so 25 becomes "25.0" and 0.0001 becomes "1.0E-4". The driver name is
        // form-encoded, so "a b&c" becomes "a+b%26c".
        assertEquals("https://api.example/api/v4/task/{0}", API.format(API.API_V4 + "/task/{0}"));
        assertEquals("https://api.example/api/v4/driver/nearby_v2?lat=25.0&lng=1.0E-4", API.driverNearby(25, 0.0001));
        assertEquals("https://api.example/api/v4/driver/search?name=a+b%26c", API.searchDriver("a b&c"));
    }

    @Test
    public void numberFilterKeepsOnlyEditsInRange() {
        InputFilterMinMax filter = new InputFilterMinMax(100, 1);
        // A null result keeps the edit. Typing 5 after "1" gives 15, which is within the bounds.
        // Typing 5 after "10" gives 105, which is outside them, so the empty string rejects it.
        // Text that is not a number is rejected too.
        assertNull(filter.filter("5", 0, 1, new SpannableString("1"), 1, 1));
        assertEquals("", filter.filter("5", 0, 1, new SpannableString("10"), 2, 2));
        assertEquals("", filter.filter("x", 0, 1, new SpannableString(""), 0, 0));
    }

    @Test
    public void taskTypeFollowsTypeThenReservationDetail() throws Exception {
        // type SPECIFIED wins even when reservation is true. Only USER_PICK tasks look at
        // reservation and reservation_detail, and an airport detail takes precedence over a plain
        // reservation.
        assertEquals(TaskUtil.TASK_SPECIFY, TaskUtil.getTaskType(new JSONObject("{type:SPECIFIED,reservation:true}")));
        assertEquals(TaskUtil.TASK_AIRPORT, TaskUtil.getTaskType(new JSONObject("{type:USER_PICK,reservation:true,reservation_detail:{airport:true}}")));
        assertEquals(TaskUtil.TASK_RESERVATION, TaskUtil.getTaskType(new JSONObject("{type:USER_PICK,reservation:true,reservation_detail:null}")));
        assertEquals(TaskUtil.TASK_SPEEDY, TaskUtil.getTaskType(new JSONObject("{type:USER_PICK}")));
    }

    @Test
    public void fareEstimateUsesDayNightAndAreaTables() throws Exception {
        long day = 1765771200000L; // 12:00 in GMT+8
        long night = day + 11 * 3600_000L + 1800_000L; // 23:30
        // The same 2000 m, 600 s trip is priced three ways. Night raises the range from 105–115 to
        // 125–135 and sets isNight. The Tamsui area table gives 135–145 by day.
        assertFare(day, "", 105, 115, false);
        assertFare(night, "", 125, 135, true);
        assertFare(day, app.getString(R.string.area_tamsui), 135, 145, false);
    }

    private void assertFare(long pickUp, String area, int min, int max, boolean isNight) throws Exception {
        // Only pick_up.time and the estimate's distance and duration are filled in. That is the
        // least task data the fare calculation reads.
        JSONObject task = new JSONObject().put("pick_up", new JSONObject().put("time", pickUp))
                .put("estimate", new JSONObject().put("distance", 2000).put("duration", 600));
        JSONObject estimate = new FareEstimateUtil(app, task, area).getEstimateData();
        assertEquals(min, estimate.getInt("price_min"));
        assertEquals(max, estimate.getInt("price_max"));
        assertEquals(isNight, estimate.getBoolean("isNight"));
    }

    @Test
    public void pickUpAreaComesFromTheShippedAreaMap() throws Exception {
        Geo2Area areas = GeoUtil.getGeo2Area(app);
        assertEquals(app.getString(R.string.area_tamsui), areas.getArea(25.169, 121.441));
        // A point outside every mapped area has no area, so the lookup returns null rather than a
        // default.
        assertNull(areas.getArea(35.68, 139.69));
    }

    @Test
    public void appReadsTheRouteTheServerComputed() {
        AtomicReference<JSONObject> read = new AtomicReference<>();
        // The request goes through AQuery with ApiCallbackV4, so the test reads the same parsed
        // result the app would get.
        new AQuery(app).ajax(API.routesEstimate(LAT, LNG, 25.0330, 121.5654), JSONObject.class, new ApiCallbackV4(app) {
            @Override
            public void onSuccess(String url, JSONObject result, AjaxStatus status) {
                read.set(result);
            }
        });
        // The callback runs asynchronously, so the test waits until the reference is set before
        // reading it.
        waitUntil("the route estimate", () -> read.get() != null);
        int distance = read.get().optInt("distance");
        assertTrue("distance " + distance, distance > 4000 && distance < 8000);
        // Duration is the distance driven at 30 km/h (8.33 m/s), rounded to whole seconds. For
        // example, 6000 m gives round(720.0) = 720.
        assertEquals(Math.round(distance / (30 / 3.6)), read.get().optLong("duration"));
    }
}
