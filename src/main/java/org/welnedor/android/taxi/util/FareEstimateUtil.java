/*
 * Estimates a taxi fare range from a trip estimate's distance in meters. It uses parallel per-area
 * tables, chosen by area name and by whether the pickup hour counts as night. The constructors
 * resolve areaIndex before the night flag, because the hour at which night starts is itself looked
 * up per area. Prices are written into the same estimate JSON object; the view-bound constructor
 * also shows them through AQuery and stores them on the application object.
 */
package org.welnedor.android.taxi.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;

import java.util.TimeZone;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

public class FareEstimateUtil {
    private static final String TAG = "FareEstimateUtil";
    private TaxiApp mTaxiApp;
    private Context ctx;
    private AQuery aq;
    private long pickUpTime;
    private JSONObject taskObj;
    private JSONObject estimateObj;
    private int distance, duration;
    private boolean isNight;
    private int areaIndex;
    private String area;
    private String[] cityList;
    /**
     * Every fare table holds 17 entries, and entry i in each table belongs to cityList[i], so
     * areaIndex must stay within both lengths.
     */
    int[] price_start = {70+15, 70+15, 70+15, 90+30, 70+20, 70+30, 70+30, 70+15, 70+15, 70+15, 70+30, 70+30, 70+15, 70+15, 70+30, 70+30, 70+30};
    int[] distance_start = {250 * 5, 250 * 5, 250 * 5, 250 * 5, 250 * 5, 250 * 5, 250 * 5, 250 * 5, 250 * 5, 250 * 6, 250 * 6, 250 * 5, 250 * 5, 250 * 5, 250 * 4, 250 * 4, 250 * 4};
    int[] distance_unit = {200, 200, 200, 300, 200, 200, 250, 200, 200, 200, 300, 250, 200, 200, 200, 230, 230};
    int[] time_unit = {60, 60, 60, 120, 80, 80, 180, 120, 120, 180, 180, 150, 180, 180, 150, 120, 180};
    int[] price_start_night = {70+35, 70+35, 70+35, 90+30, 70+20, 70+50, 70+50, 70+35, 70+35, 70+35, 70+30, 70+30, 70+30, 70+30, 70+50, 70+30, 70+30};
    int[] distance_start_night = {250 * 5, 250 * 5, 250 * 5, 250 * 5, 250 * 5, 250 * 5, 250 * 5, 250 * 5, 250 * 5, 250 * 6, 1200, 250 * 5, 250 * 5, 250 * 5, 250 * 4, 834, 834};
    int[] distance_unit_night = {200, 200, 200, 250, 200, 200, 250, 200, 200, 200, 250, 250, 200*5/6, 200*5/6, 200*5/6, 192, 192};
    int[] time_unit_night = {60, 60, 60, 120, 80, 80, 180, 120, 120, 180, 180, 150, 180, 180, 150, 120, 180};
    int[] night_begin = {23, 23, 23, 23, 23, 23, 23, 23, 22, 22, 23, 23, 23, 23, 23, 22,22};
    private static final double PRICE_MAX_VALUE = 1.2;

    public FareEstimateUtil(Context context, AQuery aq, long pickUpTime, JSONObject estimateObj, String area) {
        this.ctx = context;
        this.aq = aq;
        this.pickUpTime = pickUpTime;
        this.estimateObj = estimateObj;
        this.distance = estimateObj.optInt("distance", 0);
        this.duration = estimateObj.optInt("duration");
        this.area = area;
        mTaxiApp = (TaxiApp) context.getApplicationContext();
        cityList = context.getResources().getStringArray(R.array.city_name);
        getAreaIndex();
        isNight = isPickupTimeNight();
        // AQuery calls the named public method by reflection, so renaming showAreaMenu or changing
        // its parameters breaks this click.
        aq.id(R.id.area_mode).clicked(this, "showAreaMenu");
    }

    /**
     * This constructor leaves aq unset, and setEstimateView and showAreaMenu both need it. The
     * task must contain pick_up and estimate objects: optJSONObject returns null when either is
     * missing, and the next call would throw.
     */
    public FareEstimateUtil(Context context, JSONObject taskObj, String area) {
        this.ctx = context;
        this.taskObj = taskObj;
        this.area = area;
        this.pickUpTime = taskObj.optJSONObject("pick_up").optLong("time");
        this.estimateObj = taskObj.optJSONObject("estimate");
        this.distance = estimateObj.optInt("distance", 0);
        this.duration = estimateObj.optInt("duration");
        mTaxiApp = (TaxiApp) context.getApplicationContext();
        cityList = context.getResources().getStringArray(R.array.city_name);
        getAreaIndex();
        isNight = isPickupTimeNight();
    }

    public JSONObject getEstimateData()
    {
        try {
            // Mutates and returns the object passed in. For example, with area 0 day rates, 2000 m
            // gives price_min 105 and price_max 115, the latter priced at 2400 m.
            estimateObj.put("price_min", getPrice(this.distance))
                    .put("price_max", getPrice((int)( this.distance * PRICE_MAX_VALUE)))
                    .put("isNight", isNight);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return estimateObj;
    }

    private boolean isPickupTimeNight()
    {
        // The hour is taken in GMT+8 whatever the device zone is. pickUpTime is epoch
        // milliseconds, which SimpleDateFormat accepts as a Number.
        SimpleDateFormat format = new SimpleDateFormat("HH" );
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        int pickupHour = Integer.valueOf(format.format(this.pickUpTime));

        // With night starting at 23, pickups at 23:30 and 05:59 count as night, while 06:00 and
        // 22:59 count as day.
        if(pickupHour >= night_begin[areaIndex] || pickupHour < 6 )
            return true;
        else
            return false;
    }

    private void updateFareView() {
        aq.id(R.id.area_mode).text(getAreaModeText());
        aq.id(R.id.price).text(getPriceText());
        aq.id(R.id.duration_distance).text(getTimeAndDistanceText());
    }

    private String getAreaModeText()
    {
        String cityName = cityList[areaIndex];

        if(isNight)
            return ctx.getString(R.string.estimate_area_night_mode, cityName);
        else
            return ctx.getString(R.string.estimate_area_day_mode, cityName);
    }

    private String getTimeAndDistanceText()
    {
        // duration is in seconds. 3725 s gives 62 whole minutes, shown as 1 hour 2 minutes;
        // leftover seconds are dropped.
        int seconds = (int) duration, hours, minutes, m;
        m = seconds / 60;
        minutes = m % 60;
        hours = m / 60;
        String time;
        if (hours > 0)
            time = ctx.getString(R.string.estimate_time_hour_minute, hours, minutes);
        else
            time = ctx.getString(R.string.estimate_time_minute, minutes);

        DecimalFormat df = new DecimalFormat("#.#");
        // Converts meters to kilometers with at most one decimal: 2340 m shows as 2.3, and 3000 m
        // shows as 3.
        String km = df.format((double) distance / 1000);
        return time+"（"+ctx.getString(R.string.estimate_distance_km, km)+"）";
    }

    private String getPriceText()
    {
        return getPrice(distance)+" ~ "+getPrice((int)(distance*PRICE_MAX_VALUE));
    }

    private int getPrice(int distance)
    {
        int total_price = getStartPrice();
        // Up to the start distance, only the start price applies. Beyond it, every started
        // distance unit adds 5, so one extra meter already costs a full unit.
        if(distance > getStartDistance()) // 超過起步價
        {
            int extraMeter = (distance - getStartDistance());
            int unitExtraPrice = (int) Math.ceil((double) extraMeter/getDistanceUnit()) * 5 ; // 超過起步的單位價格
            total_price += unitExtraPrice;
        }
        return total_price;
    }

    private int getStartPrice()
    {
        int fare;
        if(isNight)
            fare = price_start_night[areaIndex];
        else
            fare = price_start[areaIndex];

        // The surcharge applies only when area exactly equals that string. A partial match, as
        // accepted for areaIndex, does not count.
        if(area.equals(ctx.getString(R.string.area_tamsui)))
            fare += 30;

        return fare;
    }

    private int getStartDistance()
    {
        if(isNight)
            return distance_start_night[areaIndex];
        else
            return distance_start[areaIndex];
    }

    private int getDistanceUnit()
    {
        if(isNight)
            return distance_unit_night[areaIndex];
        else
            return distance_unit[areaIndex];

    }

    private int getTimeUnite()
    {
        if(isNight)
            return time_unit_night[areaIndex];
        else
            return time_unit[areaIndex];

    }

    private void setEstimateData()
    {
        try {
            // Gives the same result as getEstimateData and also stores it on the application
            // object.
            mTaxiApp.setEstimateData(estimateObj.put("price_min", getPrice(distance))
                    .put("price_max", getPrice((int)(distance*PRICE_MAX_VALUE)))
                    .put("isNight", isNight));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setEstimateView()
    {
        // Re-resolves areaIndex from area first, so the texts and prices below use the current
        // area.
        getAreaIndex();
        updateFareView();
        setEstimateData();
    }

    private void getAreaIndex()
    {
        // The loop starts at 1, so entry 0 is never matched by name. When no later name is
        // contained in area, areaIndex keeps its previous value, which is 0 at first. The first
        // contained name wins.
        for(int i = 1; i < cityList.length ; i++)
        {
            if(area.contains(cityList[i])) {
                areaIndex = i;
                break;
            }
        }
    }

    public void showAreaMenu()
    {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, cityList);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                areaIndex = position;
                // area becomes the exact list name, so the following lookup lands on this position
                // unless an earlier name from index 1 on is contained in it.
                area = cityList[areaIndex];
                setEstimateView();
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
