/*
 * Shows one taxi task, passed in as a JSON string under the "item" argument, as a detail screen:
 * addresses, notes, payment preference, budget, tip, seat count, the driver's quote and arrival
 * time, and a fare estimate. onCreate parses the item and its latest status, binds the host
 * activity as Changeable and prepares the progress dialog. onViewCreated then fills the views
 * through an AQuery bound to the fragment's view, so item and aq must exist before any view helper
 * runs. changeStatus posts a new status to the server and on success calls onFinishStateChange,
 * which marks the host changed and leaves the screen. Map, route and share actions hand
 * coordinates or text from the item to the host activity or to outside apps, and subclasses supply
 * the analytics tracker.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.Changeable;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.geo.Geo2Area;
import org.welnedor.android.taxi.model.CallInfo;
import org.welnedor.android.taxi.model.Status;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.FareEstimateUtil;
import org.welnedor.android.taxi.util.Geo2AreaUtil;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.TagUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallback;

/**
 * Task Info Fragment
 */
public abstract class TaskInfoFragment extends BaseFragment {

    private static final String TAG = "TaskInfoFragment";
    /**
     * Equals 1920 (640 times 3).
     */
    static final int MAP_DIMENSION = 640 * 3;
    protected TaxiApp mTaxiApp;
    /**
     * Creation time in milliseconds, set once in onCreate.
     */
    long updateTime;
    protected AQuery aq;
    /**
     * Keeps at most one decimal digit, e.g. 3.46 formats as "3.5".
     */
    DecimalFormat distanceFormatter = new DecimalFormat("##.#");
    /**
     * The task being shown. getEstimateFromDistance writes a locally computed "estimate" back into
     * it, so later reads see that result.
     */
    protected JSONObject item;
    /**
     * Latest entry of the task's status history. It stays null if the argument fails to parse;
     * getLatestStatus covers that case.
     */
    Status mStatus;
    private ProgressDialog pd;
    /**
     * Host activity, told through setChanged(true) after a successful status change.
     */
    protected Changeable changeable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTaxiApp = (TaxiApp) getActivity().getApplication();

        // prepare status
        try {
            // The "item" argument must hold valid JSON. On JSONException the trace is printed and
            // item and mStatus both stay null.
            item = new JSONObject(getArguments().getString("item"));
            mStatus = CallInfo.getLatestStatusObject(item);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // set changeable listener
        try {
            // A host that is not Changeable fails here at creation, with a message naming the
            // activity, rather than later when a status changes.
            changeable = (Changeable) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement Changeable");
        }

        updateTime = System.currentTimeMillis();

        // show progress dialog while communicating with server
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getActivity().getString(R.string.transmit_dialog_message));
        pd.setTitle(getActivity().getString(R.string.transmit_dialog_title));
        // The driver cannot dismiss the dialog during a request; only the onPostLoading override
        // in changeStatus closes it.
        pd.setCancelable(false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every id lookup below is scoped to this view. Budget, comment, quote and arrival-time
        // rows start hidden and are shown again only by the budget check below or by
        // updateAcceptanceView.
        aq = new AQuery(view);

        // budget
        aq.id(R.id.holder_budget).gone();
        // 状況、コメント
        aq.id(R.id.layout_comment_task).gone();
        // 見積
        aq.id(R.id.quoted_price).gone();
        // 見積到着時間
        aq.id(R.id.estimate_time).gone();


        // An empty tag detail hides the row instead of showing a blank line.
        String tagDetail = TaskUtil.getTagDetail(getActivity(), item);
        if (tagDetail.isEmpty()) {
            aq.id(R.id.text_tag_detail).gone();
        } else {
            aq.id(R.id.text_tag_detail).text(tagDetail);
        }

        // "taxi_pay_first" shows the title with its layout text. A "taxi_pay" preference, or a
        // true taxi_pay flag, shows it with pay_with_taxi_pay text instead; anything else hides
        // it.
        if (item.optString("payment_preference").equals("taxi_pay_first")) {
            aq.id(R.id.text_taxi_pay_first_title).visible();
        } else if (item.optString("payment_preference").equals("taxi_pay") || item.optBoolean("taxi_pay")) {
            aq.id(R.id.text_taxi_pay_first_title).visible().text(R.string.pay_with_taxi_pay);
        } else {
            aq.id(R.id.text_taxi_pay_first_title).gone();
        }

        // Without a pick-up the start map and route button are hidden, and the time, address, tap
        // handler and note are all skipped.
        JSONObject from = item.optJSONObject("pick_up");
        if (from != null) {
            aq.id(R.id.time).text(TimeDateFormat.getTaskDate(getActivity(), TaskUtil.getTaskTime(item)));
            // 起點
            aq.id(R.id.start).text(getStartAddress());

            JSONObject startLoc = from.optJSONObject("loc");
            // The row is tappable only when loc exists. The listener re-reads pick_up from item at
            // tap time, and showAddressActionDialog needs that loc.
            if (startLoc != null) {
                final double startLat = startLoc.optDouble("lat");
                final double startLng = startLoc.optDouble("lng");
                aq.id(R.id.startContainer).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddressActionDialog(item.optJSONObject("pick_up"));
                    }
                });
            }

            String startNote = from.optString("note");
            // optString gives an empty string when "note" is absent, which hides the note
            // container.
            if (!TextUtils.isEmpty(startNote)) {
                aq.id(R.id.startNoteContainer).visible();
                aq.id(R.id.start_note).text(startNote);
            } else {
                aq.id(R.id.startNoteContainer).gone();
            }
        } else {
            aq.id(R.id.startMap).gone();
            aq.id(R.id.route_planning).gone();
        }

        // 終點
        JSONObject to = item.optJSONObject("to");
        // A missing destination also hides the route button, so it stays visible only when both
        // ends exist.
        if (to != null) {
            // 終點表示
            aq.id(R.id.end).text(getEndAddress());

            JSONObject endLoc = to.optJSONObject("loc");
            if (endLoc != null) {
                final double endLat = endLoc.optDouble("lat");
                final double endLng = endLoc.optDouble("lng");
                aq.id(R.id.endContainer).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddressActionDialog(item.optJSONObject("to"));
                    }
                });
            }
        } else {
            aq.id(R.id.endMap).gone();
            aq.id(R.id.route_planning).gone();

        }

        // AQuery calls the handler method by name through reflection, so renaming routePlanning or
        // making it non-public breaks the click without a compile error; the same holds for
        // "back".
        aq.id(R.id.route_planning).clicked(this, "routePlanning");

        // 其他備註
        aq.id(R.id.note).text(item.optString("note"));

        // back
        aq.id(R.id.btn_back).clicked(this, "back");

        // 車資預算
        if (item.optJSONObject("reservation_detail") != null && item.optJSONObject("reservation_detail").has("budget")) {
            aq.id(R.id.holder_budget).visible();
            aq.id(R.id.budget).text(String.valueOf(item.optJSONObject("reservation_detail").optInt("budget")));
        }

        // 小費
        updateTipsView();

        // isNull is true for a missing key or a JSON null; updateAcceptanceView assumes acceptance
        // is an object.
        if (!item.isNull("acceptance")) {
            updateAcceptanceView();
        }

        // number of passegerrs
        int seats = item.optInt("seats");
        // Seat count shows only above 4, e.g. 6 shows and 4 hides; a missing value reads as 0 and
        // is hidden.
        if (seats > 4) {
            aq.id(R.id.seats).text(R.string.passenger_seats_count, seats);
        } else {
            aq.id(R.id.holder_seats).gone();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void updateTipsView() {
        // Shows the raw extra value followed by the unit, e.g. 100 becomes "100 " plus the unit
        // string.
        if (!item.isNull("extra")) {
            aq.id(R.id.layout_tip).visible();
            aq.id(R.id.extra_tip).text(item.optString("extra") + " " + getString(R.string.extra_tips_unit));
        } else {
            aq.id(R.id.layout_tip).gone();
        }
    }

    // ステータスメッセージがあれば追加
    String getMessage() {
        // Gives a leading space and parentheses, e.g. msg "late" yields " (late)". It reads
        // mStatus directly, so it needs a parsed status.
        if (mStatus.msg != null) {
            return " (" + mStatus.msg + ")";
        }
        return "";
    }

    protected String getLatestStatus() {
        // Falls back to the default status text when no status could be parsed.
        return mStatus != null ? mStatus.status : getString(R.string.task_status_default);
    }

    // 住所の地図詳細を表示
    public void showAddressActionDialog(JSONObject address) {
        // Needs a "loc" object on the address; callers attach this only after checking that loc
        // exists.
        double lat = address.optJSONObject("loc").optDouble("lat");
        double lng = address.optJSONObject("loc").optDouble("lng");
        String text = address.optString("text");

        BaseActivity activity = (BaseActivity) getActivity();
        activity.startMapDetailFragment(lat, lng, text);
    }

    /**
     * The icon is drawn before the text; the zeros leave the other three sides without a drawable.
     */
    void updateView(AQuery aq, String text, int icon) {
        aq.id(R.id.status).text(appendInfo(text));
        aq.id(R.id.status).getTextView().setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    // テキスト情報を追加
    private String appendInfo(String base) {
        // With a tag, base "Done" and tag label "VIP" yield "Done(VIP)"; without a tag the base is
        // returned unchanged. Entries are joined with a full-width comma.
        ArrayList<String> list = addTag(new ArrayList<String>());
        if (list.size() == 0) {
            return base;
        } else {
            return base + "(" + TextUtils.join("，", list) + ")";
        }
    }

    // タグを追加
    private ArrayList<String> addTag(ArrayList<String> list) {
        // Adds at most one entry, the label TagUtil maps from the tag string.
        if (!item.isNull("tag")) {
            list.add(TagUtil.getStringFromTag(getActivity(), item.optString("tag")));
        }
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment and its subclasses contribute options-menu items.
        setHasOptionsMenu(true);

    }

    /**
     * With the feature unlocked there are four outcomes: destination coordinates missing, server
     * estimate missing, server price shown, or price computed locally. With the feature locked,
     * placeholders show and a tap opens the plan screen.
     */
    public void setEstimateView() {
        aq.id(R.id.text_estimate_error_msg).gone();

        final JSONObject estimateData = item.optJSONObject("estimate");
        if (isDriverFunctionEstimateInfoAvailable()) {
            aq.id(R.id.text_estimate_function_hint).gone();

            final Location endLocation = getEndLocation();
            // A destination counts as missing if either coordinate is exactly 0, unlike
            // routePlanning, which needs both to be 0.
            if (endLocation == null || endLocation.getLatitude() == 0 || endLocation.getLongitude() == 0) {
                // 目的地の位置情報がない場合
                aq.id(R.id.layout_estimate).gone();
                aq.id(R.id.text_estimate_error_msg).visible().text(R.string.estimate_info_error_destination_no_location);
                return;
            }

            if (estimateData == null) {
                // 目的地情報はあるが、見積の情報はサーバー側から取れない場合
                aq.id(R.id.layout_estimate).gone();
                aq.id(R.id.text_estimate_error_msg).visible().text(R.string.estimate_info_error_app_version);
                return;
            }

            final int distance;
            int duration;
            distance = estimateData.optInt("distance");
            // optInt yields 0 for missing keys, so missing distance and duration print as 0 km and
            // 0 minutes.
            duration = estimateData.optInt("duration");

            aq.id(R.id.text_estimate_distance_duration).text(getDistanceAndTimeText(distance, duration));

            // The server price is used when distance is absent or price_min exists. Only a
            // distance without price_min, e.g. 5200 with no price_min, goes to local calculation.
            if (estimateData.isNull("distance") || !estimateData.isNull("price_min")) {
                int priceMin = estimateData.optInt("price_min");
                int priceMax = estimateData.optInt("price_max");
                aq.id(R.id.text_estimate_price).text(getString(R.string.estimate_price, priceMin, priceMax));
                return;
            }

            // 単純に距離地から見積と計算する
            getEstimateFromDistance();

        } else {
            aq.id(R.id.text_estimate_function_hint).visible();
            aq.id(R.id.layout_estimate).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DriverBaseActivity) getActivity()).startDriverStatusPlanFragment();
                }
            });
            aq.id(R.id.text_estimate_distance_duration).text(R.string.estimate_distance_duration_hide);
            // Square placeholders stand in for the two price figures while the feature is locked.
            aq.id(R.id.text_estimate_price).text(getString(R.string.estimate_price, "◽", "◽"));
        }

    }

    // 距離情報から料金見積を計算する
    private void getEstimateFromDistance() {
        // The area lookup runs asynchronously; the price view is written in onFinish once it
        // completes.
        new Geo2AreaUtil(getActivity(), new Geo2AreaUtil.Geo2AreaCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(Geo2Area area) {
                JSONObject from = item.optJSONObject("pick_up");
                JSONObject startLoc = from.optJSONObject("loc");
                // The area is chosen by pick-up coordinates; a null Geo2Area also leads to the
                // area error.
                String areaString = area == null ? null : area.getArea(startLoc.optDouble("lat"), startLoc.optDouble("lng"));

                // A null area means the area data could not be read or the pick-up point matched
                // no known fare area, so no local estimate can be made.
                if (areaString == null) {
                    aq.id(R.id.text_estimate_price).text(R.string.estimate_info_error_area);
                    return;
                }


                // Stops when the fragment is no longer visible, so no estimate is built for a
                // screen the user has left.
                if (!isVisible()) {
                    return;
                }

                FareEstimateUtil fareEstimateUtil = new FareEstimateUtil(getActivity(), item, areaString);
                JSONObject estimateData;
                try {
                    estimateData = fareEstimateUtil.getEstimateData();
                    // Caching the result in item means that if it contains price_min, the next
                    // setEstimateView takes the server-price branch without another area lookup.
                    item.put("estimate", estimateData);

                    int priceMin = estimateData.optInt("price_min");
                    int priceMax = estimateData.optInt("price_max");
                    aq.id(R.id.text_estimate_price).text(getString(R.string.estimate_price, priceMin, priceMax));


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }).execute();
    }

    // ドライバー情報のdonate_sumから料金見積の機能をみられるかどうか判断する
    // donate_sumの合計は500以上の場合、料金見積の機能を提供する
    private boolean isDriverFunctionEstimateInfoAvailable() {
        // A driver with no stored donate_sum reads as 0, so the feature stays locked.
        return mTaxiApp.getPrefDriver().getInt("donate_sum", 0) >= 500;
    }

    private String getDistanceAndTimeText(int distance, int duration) {
        // Example: 3900 s gives 1 h 5 min in hour format, and 2700 s gives 0 h, so minute format
        // with 45. Leftover seconds are dropped, so 59 s shows as 0 minutes.
        int hours = duration / 3600;
        int minutes = (duration / 60) % 60;
        String timeString;
        if (hours > 0) {
            timeString = getActivity().getString(R.string.estimate_time_hour_minute, hours, minutes);
        } else {
            timeString = getActivity().getString(R.string.estimate_time_minute, minutes);
        }
        // Distance goes from meters to km with up to two decimals, e.g. 12340 becomes "12.34" and
        // 5000 becomes "5".
        DecimalFormat formatter = new DecimalFormat("#.##");

        return "約 " + getActivity().getString(R.string.estimate_distance_km, formatter.format(distance / 1000.0))
                + " / " + timeString;
    }

    // post the new task status
    void changeStatus(final String role, final String newStatus, String msg,
                      final String toast_msg) {
        try {
            // When msg is empty, putting null removes the key, so the body carries no "msg" field.
            JSONObject body = new JSONObject().put("role", role)
                    .put("status", newStatus)
                    .put("msg", TextUtils.isEmpty(msg) ? null : msg);

            // debug body
            Log.d(TAG, "body: " + body.toString(2));

            // Shown before the request; the onPostLoading override below dismisses it.
            pd.show();

            // The task id fills the {0} slot of the status endpoint path.
            aq.post(API.format("https://taxi.example/task/{0}/status", item.optString("id")), body, JSONObject.class,
                    new ApiCallback(getActivity()) {

                        @Override
                        public void onSuccess(String url, JSONObject json, AjaxStatus ajaxStatus) {

                            // notify status changed
                            Toast.makeText(TaskInfoFragment.this.getActivity(), toast_msg,
                                    Toast.LENGTH_SHORT).show();

                            // Example event: role "driver" and status "accept" with no msg give
                            // category "Driver" and action "Accept Booking"; msg "busy" gives
                            // "Accept Booking, Msg:busy".
                            onFinishStateChange(newStatus);
                            getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory(capitalize(role))
                                    .setAction(capitalize(newStatus) + (TextUtils.isEmpty(msg) ? " Booking" : " Booking, Msg:" + msg))
                                    .build());
                        }

                        @Override
                        public void onPostLoading() {
                            super.onPostLoading();
                            pd.dismiss();
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void onFinishStateChange(String status) {
        if (changeable != null) {
            changeable.setChanged(true);
        }

        // "accept" pops the activity's back stack and needs a DriverBaseActivity host for
        // onApplySuccess; any other status acts like a back press.
        if (status.equals("accept")) {
            getActivity().getFragmentManager().popBackStack();
            ((DriverBaseActivity) getActivity()).onApplySuccess();
        } else {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    private String capitalize(String base) {
        // Needs a non-empty string; an empty one throws StringIndexOutOfBoundsException.
        return base.substring(0, 1).toUpperCase() + base.substring(1);
    }

    /**
     * Used by changeStatus to record the status-change event.
     */
    public abstract Tracker getTracker();

    /**
     * 起點を地図に表示
     */
    public void showStartAddressMap() {
        launchGoogleMap(getPickUpLocation(), getStartAddress());
    }

    /**
     * 終點を地図に表示
     */
    public void showEndAddressMap() {
        launchGoogleMap(getEndLocation(), getEndAddress());
    }

    /**
     * GoogleMap を起動する
     *
     * @param location Location
     * @param query    String
     */
    public void launchGoogleMap(Location location, String query) {
        BaseActivity activity = (BaseActivity) getActivity();
        // Needs a non-null location; a task without pick_up or destination would fail here.
        activity.startMapDetailFragment(location.getLatitude(), location.getLongitude(), query);
    }

    /**
     * 起點PickUp からString を取得する
     *
     * @return アドレス String
     */
    public String getStartAddress() {
        // Needs a pick_up object; the result is trimmed of surrounding whitespace.
        return item.optJSONObject("pick_up").optString("text").trim();
    }

    /**
     * 終點から値を取得する
     *
     * @return 終點アドレスString
     */
    public String getEndAddress() {
        return item.optJSONObject("to").optString("text").trim();
    }

    // 指定のロケーションに対する画像生成のURL生成
    String getMapUrl(double lat, double lng, int width, int height) {
        // Example: lat 25.0, lng 121.5, 640 by 480 gives size 640x480 with the center and a black
        // marker both at 25.0,121.5.
        StringBuilder sb = new StringBuilder();
        sb.append("http://maps.googleapis.com/maps/api/staticmap?");
        sb.append("&zoom=16");
        sb.append("&size=" + width + "x" + height);
        sb.append("&maptype=roadmap");
        sb.append("&sensor=true");
        sb.append("&center=" + lat + "," + lng);
        sb.append("&markers=color:black|" + lat + "," + lng);
        return sb.toString();
    }

    /**
     * 戻る
     */
    public void back() {
        Log.d(TAG, "back");

        // Removes only the top back-stack entry of the support fragment manager.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * 共有
     */
    public void share() {
        // debug
        Log.d(TAG, "share");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The shared text is a link built from the task id.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://findtaxi.example/t/" + item.optString("id"));
        startActivity(Intent.createChooser(sendIntent, getActivity().getString(R.string.service_share)));
    }

    // 見積のUIを更新
    public void updateAcceptanceView() {
        JSONObject acceptance = item.optJSONObject("acceptance");
        // An arrival estimate of 0, or a missing one, hides the row.
        int arriveTime = acceptance.optInt("estimate_time");
        if (arriveTime != 0) {
            String timeString = LayoutUtil.getEstimateTime(getContext(), arriveTime);

            aq.id(R.id.estimate_time).text(mTaxiApp.getString(R.string.estimated_arrival_time, timeString))
                    .visible().animate(com.facebook.R.anim.abc_fade_in);
        } else {
            aq.id(R.id.estimate_time).gone();
        }

        int quotedPrice = acceptance.optInt("quoted_price");
        int extra = acceptance.optInt("extra");

        Log.d(TAG, "estimateTime:" + arriveTime + " quotedPrice:" + quotedPrice + " extra:" + extra);

        // For an accepted proposal the quoted price wins, then the meter extra, then plain meter
        // text; otherwise the row is hidden.
        if (TaskUtil.isAcceptPropose(item)) {
            // 見積の金額を一番優先に表示する
            if (quotedPrice > 0) {
                aq.id(R.id.quoted_price).text(mTaxiApp.getString(R.string.quoted_price_short, Integer.toString(quotedPrice)))
                        .visible().animate(com.facebook.R.anim.abc_fade_in);
            } else if (extra > 0) {
                aq.id(R.id.quoted_price).text(getString(R.string.reservation_driver_meter_extra, extra))
                        .visible().animate(com.facebook.R.anim.abc_fade_in);
            } else {
                aq.id(R.id.quoted_price).text(R.string.charging_methods_meter).visible().animate(com.facebook.R.anim.abc_fade_in);
            }

        } else {
            aq.id(R.id.quoted_price).gone();
        }
    }

    // 経路検索
    public void routePlanning() {
        Location pickUp = getPickUpLocation();
        Location end = getEndLocation();

        // 目的地の情報が空
        if (pickUp == null || end == null) {
            return;
        }

        // 経度緯度が０の場合
        if ((pickUp.getLatitude() == 0 && pickUp.getLongitude() == 0) || (end.getLatitude() == 0 && end.getLongitude() == 0)) {
            showRouteErrorDialog();
            return;
        }

        doRoutePlanning(getLatLng(pickUp), getLatLng(end));
    }

    /**
     * Formats as "lat,lng", e.g. "25.03,121.56".
     */
    public String getLatLng(Location location) {
        return location.getLatitude() + "," + location.getLongitude();
    }

    public void doRoutePlanning(String origin, String destination) {
        // Opens driving directions via ACTION_VIEW, so whichever app handles the link receives it.
        String destinationUrl = "https://www.google.com/maps/dir/?api=1&origin="
                + origin
                + "&destination="
                + destination
                + "&travelmode=driving";
        Log.d(TAG, destinationUrl);

        final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(destinationUrl));
        startActivity(myIntent);
    }

    private void showRouteErrorDialog() {
        new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setMessage(getString(R.string.route_planning_error_message, getEndAddress()))
                .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.try_google_map_search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Falls back to the destination address text in place of its coordinates.
                        doRoutePlanning(getLatLng(getPickUpLocation()), getEndAddress());
                    }
                })
                .create().show();
    }

    public Location getPickUpLocation() {
        // May return null; routePlanning checks for that before use.
        return TaskUtil.getLocation(item.optJSONObject("pick_up"));
    }

    public Location getEndLocation() {
        return TaskUtil.getLocation(item.optJSONObject("to"));
    }

    /**
     * Checks the whole status array as text, so any entry containing "accept" as a substring
     * counts as accepted.
     */
    public boolean isSpecifyAndNotAccept() {
        // 指定でAccecptしていない場合
        return TaskUtil.getTaskType(item).equals(TaskUtil.TASK_SPECIFY)
                && !item.isNull("status")
                && !item.optJSONArray("status").toString().contains("accept");
    }
}
