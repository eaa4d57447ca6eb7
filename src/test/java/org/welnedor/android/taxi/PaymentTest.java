/*
 * Exercises passenger payments through the UI, with steps from RideSteps, and checks each outcome
 * both on screen and in the stub BackendServer's task and payment records. Server behaviour is
 * switched per test through BackendServer setters: payments accepted, 3-D Secure required, and
 * clock offset. Google Pay availability and the token it returns are set through PaymentsClient
 * test hooks, which noWallet clears after every test. payTask and payBen reach the payment sheet
 * either from a task's detail or from a favourite driver's page. addCard completes the card page,
 * and paid and payment read the result back.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wallet.PaymentsClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.welnedor.android.taxi.fragment.*;
import org.welnedor.stub.server.BackendServer;

import java.time.YearMonth;
import java.time.ZoneOffset;

/** The passenger pays a task or a driver, by card (added on the card page) or Google Pay; the card and the payment records. */
public class PaymentTest extends RideSteps {
    /**
     * Runs after each test so that a Google Pay readiness or token set by one test cannot affect
     * the next one's sheet.
     */
    @After
    public void noWallet() {
        PaymentsClient.setReadyForTest(false);
        PaymentsClient.setPaymentForTest(null);
    }

    /** The task's pay button in its detail; then a method of the sheet (0: none yet). */
    void payTask(String tid, int method) {
        open(tid);
        screen(PassengerTaskInfoFragment.class);
        waitUntil("pay button", () -> shown(R.id.text_pay));
        tap(R.id.text_pay);
        if (method != 0) sheet(method);
    }

    /** Ben's profile from the favourites, its pay button, then a method of the sheet. */
    void payBen(int method) throws Exception {
        // Adding the driver as a favourite through the API leaves exactly one entry in the
        // favourites list, which is then clicked at position 0.
        post("/user/" + uid + "/favorites", ut, new JSONObject().put("driver", did));
        home(R.id.favorite);
        waitUntil("Ben", () -> list() != null && list().getCount() == 1);
        list().performItemClick(null, 0, 0);
        screen(DriverFragment.class);
        waitUntil("pay button", () -> shown(R.id.text_pay));
        tap(R.id.text_pay);
        sheet(method);
    }

    /** Card page from the pay flow: the explanation, then the card sent on the page. */
    void addCard(String card) throws Exception {
        // ok() first dismisses the explanation; only then does the card page appear for webPage.
        ok();
        screen(PassengerCreditCardAuthorizationWebFragment.class);
        webPage(card);
    }

    /**
     * True when the showing dialog has an OK button but no text_paid view.
     */
    boolean paid() { return dialog().isShowing() && dialog().findViewById(R.id.btn_ok) != null && dialog().findViewById(R.id.text_paid) == null; }

    /**
     * The first record that mine("payment") returns.
     */
    JSONObject payment() throws Exception { return mine("payment").getJSONObject(0); }

    @Test
    public void taskFareByCardDeclinedThenPaidWith3DSecure() throws Exception {
        people();
        shop();
        String tid = ride(120, "accept");
        payTask(tid, 0);
        // Readiness was not set in this test, so the sheet must not show the Google Pay entry.
        assertFalse("no Google Pay on this device", dialog().findViewById(R.id.text_google_pay).isShown());
        sheet(R.id.text_taxi_pay);
        addCard(CARD);
        screen(PassengerPaymentFragment.class);
        // Declines the next charge to produce the error alert; the flags below then accept charges
        // but require the 3-D Secure page.
        BackendServer.setPaymentsAccepted(false);
        pay("250");
        assertEquals("The payment was declined", alert(s(R.string.dialog_bundle_error_title)));
        ok();
        BackendServer.setPaymentsAccepted(true);
        BackendServer.setPayments3DRequired(true);
        pay("250");
        screen(PassengerCreditCard3DWebFragment.class);
        // Finishes the 3-D Secure page with no card data, which returns to the task detail.
        webPage(null);
        screen(PassengerTaskInfoFragment.class);
        assertTrue(paid());
        // The task total is 250, the amount of the accepted attempt.
        assertEquals(250, task(tid).getInt("total_amount"));
        assertEquals("card", payment().getString("channel"));
    }

    @Test
    public void taskFareWithGooglePay() throws Exception {
        people();
        shop();
        String tid = ride(120, "accept");
        // Google Pay is ready and will return this token, so the sheet offers it and the wallet
        // step needs no further input.
        PaymentsClient.setReadyForTest(true);
        PaymentsClient.setPaymentForTest("gpay-token-1");
        payTask(tid, R.id.text_google_pay);
        screen(PassengerPaymentGooglePayFragment.class);
        pay("300");
        waitUntil("paid", this::paid);
        assertEquals(300, task(tid).getInt("total_amount"));
        assertEquals("google_pay", payment().getString("channel"));
    }

    @Test
    public void driverPaidDirectlyByCardThenTheHistoryShowsIt() throws Exception {
        people();
        shop();
        payBen(R.id.text_taxi_pay);
        addCard(CARD);
        screen(PassengerDirectPaymentFragment.class);
        pay("200");
        screen(PassengerPaymentHistoryListFragment.class);
        waitUntil("listed", () -> list().getCount() == 1);
        assertEquals(200, payment().getInt("amount"));
        // A direct payment to a driver has no task, so its task field is null.
        assertTrue(payment().isNull("task"));
    }

    @Test
    public void driverPaidDirectlyWithGooglePay() throws Exception {
        people();
        shop();
        PaymentsClient.setReadyForTest(true);
        PaymentsClient.setPaymentForTest("gpay-token-2");
        payBen(R.id.text_google_pay);
        screen(PassengerDirectGooglePaymentFragment.class);
        pay("150");
        screen(PassengerPaymentHistoryListFragment.class);
        assertEquals(150, payment().getInt("amount"));
        assertEquals("google_pay", payment().getString("channel"));
    }

    @Test
    public void cardAddedOnTheCardPageAfterADecline() throws Exception {
        people();
        home(R.id.setting);
        tap(R.id.credit_card_info);
        screen(PassengerCreditCardSettingFragment.class);
        waitUntil("no card", () -> shown(android.R.id.empty));
        tap(R.id.btn_setting_credit_card);
        addCard(CARD);
        // Payments were not set to be accepted in this test, so the first card authorization is
        // declined.
        assertEquals("Card authorization was declined", alert(s(R.string.dialog_bundle_error_title)));
        ok();
        // After a decline, card payment stays disabled on the device.
        assertFalse(taxi.isPassengerPaymentEnable());
        BackendServer.setPaymentsAccepted(true);
        tap(R.id.btn_setting_credit_card);
        addCard(CARD);
        screen(PassengerCreditCardSettingFragment.class);
        waitUntil("card", () -> shown(R.id.layout_credit_card_info));
        // The page shows bullets followed by the card's last four digits.
        assertEquals("\u2022\u2022\u2022\u2022 1111", text(R.id.text_card_number));
        assertTrue(taxi.isPassengerPaymentEnable());
    }

    @Test
    public void expiredCardPromptLeadsToTheCardWhichIsRemoved() throws Exception {
        people();
        shop();
        String tid = ride(120, "accept");
        // Builds an expiry one month in the past; "%02d%02d" on year%100 = 7 and month 9 gives
        // "0709", which replaces "3012" in CARD.
        YearMonth last = YearMonth.now(ZoneOffset.UTC).minusMonths(1);
        // The L makes this long arithmetic: 62*24*3600000 = 5,356,800,000 ms, more than an int can
        // hold.
        BackendServer.setClockOffset(-62L * 24 * 3600_000); // the card was added two months ago
        home(R.id.setting);
        tap(R.id.credit_card_info);
        tap(R.id.btn_setting_credit_card);
        addCard(CARD.replace("3012", String.format("%02d%02d", last.getYear() % 100, last.getMonthValue())));
        // Resets the clock so the payment below runs at the present time, after the card's expiry.
        BackendServer.setClockOffset(0);
        payTask(tid, R.id.text_taxi_pay);
        assertEquals(s(R.string.dialog_credit_catd_exp_msg), ((TextView) dialog().findViewById(R.id.text_msg)).getText().toString());
        sheet(R.id.btn_ok); // reset
        screen(PassengerCreditCardSettingFragment.class);
        waitUntil("expired", () -> shown(R.id.text_card_expired));
        // The card type icon is checked by the resource it was created from.
        assertEquals(R.drawable.icon_visa, shadowOf(((ImageView) main.findViewById(R.id.img_card_type)).getDrawable()).getCreatedFromResId());
        tap(R.id.btn_delete);
        ok();
        waitUntil("removed", () -> shown(android.R.id.empty));
        // The server's card list for the passenger is empty after deletion.
        assertEquals(0, call("GET", "/user/" + uid + "/card", ut, null).length());
        assertFalse(taxi.isPassengerPaymentEnable());
    }

    @Test
    public void paymentHistoryOpensTheTaskOrTheDriver() throws Exception {
        people();
        shop();
        String tid = ride(120, "accept");
        // One Google Pay payment is tied to the task and one goes straight to the driver, so the
        // history holds one of each.
        post("/task/" + tid + "/pay_google", ut, new JSONObject().put("amount", 320).put("token", "g1"));
        post("/driver/" + did + "/pay_google", ut, new JSONObject().put("amount", 90).put("token", "g2").put("user", uid));
        home(R.id.setting);
        tap(R.id.payment_history);
        screen(PassengerPaymentHistoryListFragment.class);
        waitUntil("two", () -> list().getCount() == 2);
        // hail is the position of the payment with no task, the one made directly to the driver;
        // the list order is not assumed.
        int hail = ((JSONObject) list().getItemAtPosition(0)).isNull("task") ? 0 : 1;
        assertEquals(View.VISIBLE, list().getAdapter().getView(hail, null, list()).findViewById(R.id.text_road_pay).getVisibility());
        // 1 - hail is the task payment, whose detail shows its 320 total.
        list().performItemClick(null, 1 - hail, 0);
        screen(PassengerTaskInfoFragment.class);
        assertEquals("320", text(R.id.text_total_amount));
        // Popping back refreshes the history list, so the test waits for both rows again.
        main.getSupportFragmentManager().popBackStack();
        waitUntil("two", () -> fragment(main) instanceof PassengerPaymentHistoryListFragment && list().getCount() == 2);
        list().performItemClick(null, hail, 0);
        screen(DriverFragment.class);
    }

    @Test
    public void aRefundPushOpensTheTasksPaymentRecords() throws Exception {
        people();
        shop();
        String tid = ride(120, "accept");
        // Two payments on one task, 300 and 50; the driver then refunds the 300 one with its own
        // token.
        String pid = post("/task/" + tid + "/pay_google", ut, new JSONObject().put("amount", 300).put("token", "g1")).getString("id");
        post("/task/" + tid + "/pay_google", ut, new JSONObject().put("amount", 50).put("token", "g2"));
        post("/driver/" + did + "/payment/" + pid + "/refund", dt, "{}");
        assertEquals(1, deliver(uid));
        // The refund notification is found by its text, built from the driver's name and the
        // refunded amount.
        main = follow(open(notification(s(R.string.notification_refund_msg, "Ben Chen", "300")).contentIntent));
        screen(TaskPaymentHistoryListFragment.class);
        waitUntil("records", () -> list().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            View row = list().getAdapter().getView(i, null, list());
            // The refunded row is recognised by its 300 amount, and only that row shows the refund
            // layout.
            boolean refunded = "300".contentEquals(((TextView) row.findViewById(R.id.text_amount)).getText());
            assertEquals(refunded, row.findViewById(R.id.layout_refund).getVisibility() == View.VISIBLE);
        }
        main.getSupportFragmentManager().popBackStack();
        screen(PassengerTaskInfoFragment.class);
        // With the 300 refunded, the task's total shows only the 50 payment.
        waitUntil("total", () -> "50".equals(text(R.id.text_total_amount)));
    }
}
