/*
 * Shows the driver's monthly donation amount and, when it can be worked out, the next renewal
 * date, from a subscription JSON object carried in the fragment arguments. newInstance stores the
 * object as a string, and onCreate parses it back. onCreateView binds the edit button and renders
 * through showSubscription. updateAmount rewrites both the parsed object and the arguments, so a
 * view made later shows the new amount. edit hands the current amount to the activity's subscribe
 * screen.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.TimeDateFormat;

/**
 * The driver's current monthly donation (GET /driver/{did}/subscription: amount, and the next
 * charge date next_charge_at, or the start create_at from which it renews monthly). The amount
 * can be changed (DriverDonateSubscribeFragment, which reports back through updateAmount).
 */
public class DriverDonateSubscriptionInfoFragment extends BaseFragment {

    private static final String ARG = "subscription";

    private AQuery aq;
    private TaxiApp mTaxiApp;
    private JSONObject subscription;

    public static DriverDonateSubscriptionInfoFragment newInstance(JSONObject subscription) {
        DriverDonateSubscriptionInfoFragment f = new DriverDonateSubscriptionInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG, subscription.toString());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.donate_subscription);
        try {
            // Unparseable arguments leave an empty object, so the amount shows 0 and the renewal
            // line is hidden.
            subscription = new JSONObject(getArguments().getString(ARG));
        } catch (JSONException e) {
            subscription = new JSONObject();
        }
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/DonateSubscriptionInfo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.donate_subscription_info_fragment, container, false);
        aq = new AQuery(v);
        // Bound by name: edit must stay public.
        aq.id(R.id.btn_edit).clicked(this, "edit");
        showSubscription();
        return v;
    }

    /**
     * The new amount after an edit. The edit screen calls this while this screen is still on the
     * back stack (no view yet), so the value is kept in the arguments and shown when the view is
     * made again.
     */
    public void updateAmount(int amount) {
        try {
            subscription.put("amount", amount);
        } catch (JSONException e) {
            return;
        }
        // The arguments are written back too, so the new amount also survives recreation of the
        // fragment.
        getArguments().putString(ARG, subscription.toString());
        // Without a view, aq still points at the old destroyed view, so rendering waits for the
        // next onCreateView.
        if (getView() != null) showSubscription();
    }

    private void showSubscription() {
        aq.id(R.id.text_donate_amount).text(String.valueOf(subscription.optInt("amount")));
        long renew = getRenewDate();
        if (renew > 0) {
            aq.id(R.id.text_subscription_renew_date).visible()
                    .text(getString(R.string.donate_subscription_renew_date, TimeDateFormat.getDonateExpireDate(renew)));
        } else {
            aq.id(R.id.text_subscription_renew_date).gone();
        }
    }

    /**
     * An explicit next_charge_at wins when positive. With neither field positive, next (at most 0)
     * is returned and the line is hidden. Otherwise the start time, in epoch milliseconds, is
     * stepped a month at a time until it passes now. Example: a start on 10 March with now on 20
     * May steps to 10 April, 10 May, then 10 June, which is returned. Because the loop uses "<=",
     * a charge moment equal to now also moves a month ahead.
     */
    private long getRenewDate() {
        long next = subscription.optLong("next_charge_at");
        long start = subscription.optLong("create_at");
        if (next > 0 || start <= 0) return next;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        while (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.MONTH, 1);
        return c.getTimeInMillis();
    }

    public void edit() {
        ((DriverActivity) getActivity()).startDriverDonateSubscribeFragment(subscription.optInt("amount"));
    }
}
